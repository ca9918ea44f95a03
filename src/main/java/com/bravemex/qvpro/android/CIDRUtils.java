/*
 * Parses a CIDR string once into the first and last numeric address of its block, then tests
 * membership by comparing an address's unsigned value against those two bounds.
 */
package com.bravemex.qvpro.android;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

// an address range in CIDR notation (address/prefix length), IPv4 or IPv6
public class CIDRUtils {

    private final BigInteger m_start;
    private final BigInteger m_end;
    private final int m_length;

    public CIDRUtils(String cidr) throws UnknownHostException {
        int slash = cidr.indexOf('/');
        byte[] address = InetAddress.getByName(cidr.substring(0, slash)).getAddress();
        int bits = address.length * 8;
        int prefix = Integer.parseInt(cidr.substring(slash + 1));
        BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);

        m_length = address.length;
        m_start = new BigInteger(1, address).andNot(hostMask);
        m_end = m_start.or(hostMask);
    }

    public boolean isInRange(String ipAddress) throws UnknownHostException {
        byte[] address = InetAddress.getByName(ipAddress).getAddress();
        // An IPv4 address never matches an IPv6 block, or the reverse, because their byte lengths
        // differ.
        if (address.length != m_length) return false;
        BigInteger value = new BigInteger(1, address);
        return value.compareTo(m_start) >= 0 && value.compareTo(m_end) <= 0;
    }
}
