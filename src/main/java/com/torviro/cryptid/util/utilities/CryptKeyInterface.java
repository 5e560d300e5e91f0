/*
 * Reads the smartcard report from gpg --card-status and checks that the inserted card belongs to a
 * known Identity. refresh, which the constructor calls, fills dump, status, serial number and
 * fingerprint in that order. It throws DeviceNotFoundException when no reader line appears, or
 * when the card fingerprint is not part of the Identity found by serial.
 */
package com.torviro.cryptid.util.utilities;

import com.torviro.cryptid.util.Identity;
import com.torviro.cryptid.util.searchType;
import com.torviro.cryptid.util.utilities.exceptions.DeviceNotFoundException;
import com.torviro.cryptid.util.utilities.exceptions.IdentityErrorException;

import java.util.ArrayList;

public class CryptKeyInterface {

	private ArrayList<String> dump;
	private boolean status;
	private String serialNumber;
	private String fingerprint;
	private Identity id;

	public CryptKeyInterface() throws IdentityErrorException, DeviceNotFoundException {
		this.refresh();
	}

	public void refresh() throws IdentityErrorException, DeviceNotFoundException {
		dump = CLInterface.cardInfo();	
		status = this.readStatus();
		if (!status){
			throw new DeviceNotFoundException();
		}
		
		serialNumber = this.readSerial();
		fingerprint = this.readFingerprint();
		id = new Identity(searchType.serial, serialNumber);
		// contains, not equals, is used because fingerprint holds just characters 35 to 50 of the
		// card line (16 characters), which must appear within the Identity's full fingerprint.
		if (!id.getFingerPrint().contains(fingerprint)){
			throw new DeviceNotFoundException();
		}
	}

	private boolean readStatus() {
		if (dump.get(0) != null && dump.get(0).contains("Reader")) {
			return true;
		} else {
			return false;
		}

	}

	// Values are read from fixed positions in the "gpg --card-status" output
	private String readSerial() {
		return dump.get(4).substring(20);

	}

	private String readFingerprint() {
		return dump.get(21).substring(35, 51);
	}

	public boolean getStatus() {
		return status;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getFingerprint() {
		return fingerprint;
	}
	
	public Identity getId() {
		return id;
	}

}
