package com.lenovo.datahub.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The code that identifies this machine to the server: the MD5 of its MAC address and host name.
 */
public class MachineUtil {
	private static final String MACHINE_CODE = DigestUtils.md5Hex(HostUtil.MAC + "|" + HostUtil.HOSTNAME).toUpperCase();

	private MachineUtil() {
	}

	public static String getMachineCode() {
		return MACHINE_CODE;
	}
}
