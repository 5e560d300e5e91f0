package com.torviro.cryptid.util.utilities;

import com.torviro.cryptid.util.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Client of the key server at the configured address. A lookup asks for the key records
 * ("/keys"), the user records ("/users") or a public key ("/pubkey") whose field named type equals
 * value. The server answers a tab-separated line of field names, then one line per matching
 * record, or an armored key; it answers 404 when nothing matches, which throws an IOException
 * here, so no lookup hands back a made-up value.
 */
public class Communicator {

	/**
	 * Returns field number column, counted from 0, of the first matching key record.
	 */
	public static String keyLookup(String type, String value, String column) throws IOException {
		return get("keys", type, value).get(1).split("\t", -1)[Integer.parseInt(column)];
	}

	/**
	 * Returns field number column, counted from 0, of the first matching user record.
	 */
	public static String userLookup(String type, String value, String column) throws IOException {
		return get("users", type, value).get(1).split("\t", -1)[Integer.parseInt(column)];
	}

	/**
	 * Returns every matching user record, each keyed by the server's field names.
	 */
	public static ArrayList<Properties> userSearch(String type, String value) throws IOException {
		ArrayList<String> dump = get("users", type, value);
		String[] names = dump.get(0).split("\t", -1);
		ArrayList<Properties> users = new ArrayList<Properties>();
		for (int i = 1; i < dump.size(); i++) {
			String[] fields = dump.get(i).split("\t", -1);
			Properties user = new Properties();
			for (int j = 0; j < names.length; j++) {
				user.setProperty(names[j], fields[j]);
			}
			users.add(user);
		}
		return users;
	}

	/**
	 * Returns the lines of the ASCII-armored public key with that fingerprint.
	 */
	public static ArrayList<String> pubKeyLookup(String fingerprint) throws IOException {
		return get("pubkey", "fp", fingerprint);
	}

	private static ArrayList<String> get(String table, String type, String value) throws IOException {
		ArrayList<String> dump = new ArrayList<String>();
		URL url = new URL(Main.settings.getKeyServer() + "/" + table + "?" + type + "="
				+ URLEncoder.encode(value, "UTF-8"));
		BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));

		String inputLine;

		while ((inputLine = input.readLine()) != null) {
			dump.add(inputLine);
		}
		input.close();
		return dump;
	}
}
