/*
 * Static helpers that run gpg --card-status to check for a card reader and to pull out the
 * signature-key fingerprint. Each call runs gpg again, and getFingerprint runs it twice, once
 * inside getStatus. When no reader is found, getStatus throws DeviceNotFoundException while
 * checkStatus returns false.
 */
package com.torviro.cryptid.util.utilities;

import com.torviro.cryptid.util.utilities.exceptions.DeviceNotFoundException;

import java.util.ArrayList;

public class Device {

	private ArrayList<String> dump;

	public Device() {
		dump = Device.getDump();
	}
	
	public static String getFingerprint() throws DeviceNotFoundException {
		if (getStatus()){
			ArrayList<String> dump = Device.getDump();
			for (String s : dump) {
				if (s.contains("Signature key")){
					String[] split = s.split(":");
					// split[1] is the text between the first and second colon, with spaces
					// removed. For example, "Signature key: AB12 CD34" gives "AB12CD34".
					return split[1].replace(" ", "");
				}
			}
		}
		throw new DeviceNotFoundException();
	}
	
	public static ArrayList<String> getDump(){
		return CLInterface.cardInfo();		
	}
	
	public static boolean getStatus() throws DeviceNotFoundException {
		ArrayList<String> dump = Device.getDump();
		if (dump.get(0) != null && dump.get(0).contains("Reader")) {
			return true;
		} else {
			throw new DeviceNotFoundException();
		}
	}
	
	public static boolean checkStatus(){
		ArrayList<String> dump = Device.getDump();
		if (dump.get(0) != null && dump.get(0).contains("Reader")) {
			return true;
		} else {
			return false;
		}
	}



}
