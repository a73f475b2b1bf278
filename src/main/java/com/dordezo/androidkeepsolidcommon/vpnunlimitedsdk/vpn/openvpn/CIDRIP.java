/*
 * Holds an IPv4 address with a prefix length, built from a dotted netmask or a length, and can
 * clear host bits.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import java.util.Locale;

class CIDRIP {
	int len;
	String mIp;

	public CIDRIP(String ip, String netmask) {
		mIp = ip;

		long masklong = CIDRIP.getInt(netmask) + 0x100000000L;

		int cidrlen = 0;
		while ((masklong & 1) == 0) {
			cidrlen++;
			masklong >>= 1;
		}

		if (masklong != (0x1FFFFFFFFL >> cidrlen))
			len = 32;
		else
			len = 32 - cidrlen;
	}

	public CIDRIP(String ip, int prefixLength) {
		len = prefixLength;
		mIp = ip;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
	}

	public boolean normalise() {
		long ip = getInt(mIp);

		long newip = ((long) 0xFFFFFFFF) << (32 - len) & ip;

		if (newip != ip) {
			mIp = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (newip & 0xFF000000) >> 24, (newip & 0x00FF0000) >> 16,
					(newip & 0xFF00) >> 8, newip & 0xFF);
			return true;
		} else
			return false;
	}

	static long getInt(String ip) {
		String[] ipt = ip.split("\\.");

		// The first octet is shifted as a long so values of 128 and above stay positive.
		return (Long.parseLong(ipt[0]) << 24) + (Integer.parseInt(ipt[1]) << 16)
				+ (Integer.parseInt(ipt[2]) << 8) + Integer.parseInt(ipt[3]);
	}

	public long getInt() {
		return getInt(mIp);
	}
}
