/*
 * Static helpers for bean property copying, string and list checks, random digit strings, and IP
 * address validation and matching against comma-separated allow-lists. CopyNonNullProperties
 * relies on getEmptyPropertyNames to decide what to skip. ValidIpList and IpMatchesAllowedList
 * read the same list syntax: single addresses, low-high ranges, and octets written as *.
 */
package com.misario.pki.certman.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.CharMatcher;
import com.misario.pki.certman.CertManException;

import java.beans.PropertyDescriptor;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class DataUtils {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Collects the names of readable bean properties whose value is null or an empty string. A
	 * property whose getter throws is silently left out, so it counts as non-empty.
	 */
	public static String[] getEmptyPropertyNames(Object source) {
		final BeanWrapper src = new BeanWrapperImpl(source);
		PropertyDescriptor[] pds = src.getPropertyDescriptors();

		Set<String> emptyNames = new HashSet<>();
		for(PropertyDescriptor pd : pds) {
			try {
				Object srcValue = src.getPropertyValue(pd.getName());
				if(srcValue instanceof String) {
					String val = (String)srcValue;
					if(val == null || val.length() == 0) {
						emptyNames.add(pd.getName());
					}
				} else {
					if(srcValue == null)
						emptyNames.add(pd.getName());
				}
			} catch (Exception e) { }
		}
		// Names come from a HashSet, so their order in the array is not fixed.
		String[] result = new String[emptyNames.size()];
		return emptyNames.toArray(result);
	}

	/**
	 * Joins the elements with ", ". For example, {"a","b"} gives "a, b". A null element is
	 * appended as "null".
	 */
	public static String StringArrToString(String[] stringArray) {
		// Check input
		if(stringArray == null || stringArray.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for(String str: stringArray) {
			sb.append(str).append(", ");
		}

		// Return string, minus the final comma and space
		return sb.substring(0, sb.length() - 2);
	}

	/**
	 * Empty strings and nulls in the source are excluded, so they never overwrite existing values
	 * in the target.
	 */
	public static void CopyNonNullProperties(Object from, Object to) {
		BeanUtils.copyProperties(from, to, getEmptyPropertyNames(from));
	}

	/**
	 * Case-insensitive subset test. An empty allItems list returns true.
	 */
	public static boolean AllItemsInList(List<String> allItems, List<String> inThisList) {
		for(String s : allItems) {
			if(!inThisList.stream().anyMatch(x -> x.equalsIgnoreCase(s)))
				return false;
		}

		return true;
	}

	/**
	 * Any serialisation failure is swallowed and returns an empty string.
	 */
	public static String ObjectToJsonString(Object o) {
		try {
			ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			return ow.writeValueAsString(o);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Each digit is drawn uniformly from the shared SecureRandom. A length of 0 returns "", and a
	 * negative length makes the StringBuilder constructor throw.
	 */
	public static String GetRandomNumberString(int length) {
		String digits = "0123456789";

		// create StringBuilder with the requested length
		StringBuilder sb = new StringBuilder(length);

		for (int i = 0; i < length; i++) {
			// generate a random number between 0 to digits variable length
			int index = RANDOM.nextInt(digits.length());

			// add the character at the index position from digits to the sb StringBuilder object
			sb.append(digits.charAt(index));
		}
		return sb.toString();
	}

	public static boolean StringIsASCII(String str) {
		return CharMatcher.ascii().matchesAllOf(str);
	}

	public static boolean StrIsEmpty(String str) {
		return (str == null || str.isEmpty());
	}

	/**
	 * Both strings are resolved with InetAddress.getByName, so "::1" equals "0:0:0:0:0:0:0:1". Any
	 * resolution failure gives false.
	 */
	public static boolean IpAddressesAreEqual(String ipAddress1, String ipAddress2) {
		try {
			InetAddress addr1 = InetAddress.getByName(ipAddress1);
			InetAddress addr2 = InetAddress.getByName(ipAddress2);

			return addr1.equals(addr2);
		} catch (Exception e) {
			return false;
		}
	}

	public static void ValidIpAddress(String ipAddress) throws Exception {
		try {
			ipAddress = ipAddress.replaceAll(" ", "");
			InetAddress address = InetAddress.getByName(ipAddress);
			if (address instanceof Inet6Address) {
				InetAddressUtils.isIPv6Address(ipAddress);
			} else if (address instanceof Inet4Address) {
				InetAddressUtils.isIPv4Address(ipAddress);
			}
		} catch (Exception e) {
			throw new Exception("IP Address: " + ipAddress + " is not a valid IPv4 or IPv6 address");
		}
	}

	public static boolean ValidIpList(String ipWhiteList) {
		if(ipWhiteList == null || ipWhiteList.isEmpty())
			return true;

		try {
			String[] ipList = ipWhiteList.split(",");
			for(String s : ipList) {
				// * will be used if an individual octet is being used for matching, so replace with 0 for validation
				s = s.replaceAll("\\*", "0");

				if(s.contains("-")) {
					String[] range = s.split("-");
					ValidIpAddress(range[0]);
					ValidIpAddress(range[1]);
				} else {
					ValidIpAddress(s);
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns normally on the first entry that matches and throws CertManException when none do.
	 * An empty allowed list accepts every address.
	 */
	public static void IpMatchesAllowedList(String testIp, String allowedIps) throws CertManException {
		if(allowedIps == null || allowedIps.length() == 0)
			return;

		try {
			String[] ipWhiteList = allowedIps.split(",");
			for (String s : ipWhiteList) {
				s = s.replaceAll(" ", "");
				if (s.contains("-")) {
					String[] range = s.split("-");
					// Range bounds are inclusive, compared as the numbers Convert.IpToLong
					// produces.
					long lowIp = Convert.IpToLong(range[0]);
					long highIp = Convert.IpToLong(range[1]);
					long ip = Convert.IpToLong(testIp);

					if(ip >= lowIp && ip <= highIp)
						return;
				}

				// Check for IPv6 or IPv4 with * wildcards
				if(s.contains("*")) {
					String[] allowedOctets = s.split("\\.|:");
					String[] ipOctets = testIp.split("\\.|:");

					//
					// If the number of octets between the allowed addresses and test address
					// are different then we will not have a match
					if(allowedOctets.length == ipOctets.length) {
						boolean matched = true;
						for(int i=0; i<allowedOctets.length; i++) {
							if(!allowedOctets[i].equals("*") && !ipOctets[i].equals(allowedOctets[i])) {
								matched = false;
							}
						}
						if(matched)
							return;
					}
				}

				if(IpAddressesAreEqual(s, testIp)) {
					return;
				}
			}

			throw new CertManException("The IP address: " + testIp + " did not match against the allowed range: " + allowedIps);
		} catch (CertManException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CertManException("There was an error when matching the IP address of: " + testIp + " to the allowed IP range: " + allowedIps + " Error: " + e.getMessage());
		}
	}

	public static Boolean FalseIfNull(Boolean val) {
		if(val == null)
			return false;

		return val;
	}


	/**
	 * The ignoreCase flag picks equalsIgnoreCase or equals for each element.
	 */
	public static boolean StringInList(String str, String [] list, boolean ignoreCase) {
		return Arrays.asList(list).stream().anyMatch(i -> ignoreCase ? i.equalsIgnoreCase(str) : i.equals(str));
	}
}
