/*
 * The host's name, IPv4 address and MAC address are computed once, in the static initializer, when
 * the class loads. The results are fixed constants that MachineUtil hashes and tests print.
 */
package com.lenovo.datahub.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host name, IPv4 address and MAC address of this machine, read once. The address and MAC are
 * those of the first running, non-loopback interface that has an IPv4 address.
 */
public class HostUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(HostUtil.class);
	public static final String HOSTNAME;
	public static final String IP;
	public static final String MAC;

	static {
		// These fallbacks stay in place when the lookup below throws; MAC then stays empty.
		String hostName = "localhost";
		String ip = "127.0.0.1";
		String mac = "";
		try {
			InetAddress local = InetAddress.getLocalHost();
			hostName = local.getHostName();
			ip = local.getHostAddress();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// This skips interfaces with no hardware address, so every MAC it keeps comes from
				// a real adapter.
				if (ni.isLoopback() || !ni.isUp() || ni.getHardwareAddress() == null) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Once mac is set, the check fails, so later addresses and interfaces no
					// longer replace the first IPv4 match.
					if (address instanceof Inet4Address && mac.isEmpty()) {
						ip = address.getHostAddress();
						mac = format(ni.getHardwareAddress());
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("read host information", e);
		}
		HOSTNAME = hostName;
		IP = ip;
		MAC = mac;
	}

	private HostUtil() {
	}

	private static String format(byte[] address) {
		StringBuilder sb = new StringBuilder();
		for (byte b : address) {
			// Each byte becomes two upper-case hex digits joined by dashes: bytes 0x0A and 0x1B
			// give "0A-1B".
			sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
