package com.bravemex.qvpro.android;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class U {
	
	// returns a separator delimited list as a string from an ArrayList
	
	public static String arrayListToString(java.util.ArrayList<?> ar, String separator, String leftquote){
		String tmpStr = "";
		String s;
	    java.util.Iterator<?> it;
	    StringBuffer buf = new StringBuffer();
	    for (it = ar.iterator(); it.hasNext(); ) {
	      // leftquote is prefixed to each element with no closing quote. For example, [1,2] with
	      // "," and "'" gives "'1,'2".
	      s = leftquote + it.next();
	      if (buf.length() > 0) {
	        buf.append(separator);
	      }
	      buf.append(s);
	    }
	    tmpStr = buf.toString();
	    return (tmpStr);
	}
	
	// string to array
	public static String[] stringToArray(String s, String delimiter){
		// Every character of delimiter separates tokens, and runs of delimiters produce no empty
		// entries.
		StringTokenizer st = new StringTokenizer(s, delimiter);
		String[] R = new String[st.countTokens()];
		int p = 0;
		while(st.hasMoreTokens()){	
				R[p] = st.nextToken();
				p++;
		}
		return R;
	}
	
	// java integer array list to int
	
	public static int[] arrayListToIntArray(List<Integer> alist){
		int[] tmpArray = new int[alist.size()];
		Iterator<Integer> alistI = alist.iterator();
		
		for (int i = 0; i < tmpArray.length; i++){
			// A null element throws NullPointerException on unboxing.
			tmpArray[i] = alistI.next().intValue();
		}
		return tmpArray;
	}
	
	// java long array list to long
	
	public static long[] arrayListToLongArray(List<Long> alist){
		long[] tmpArray = new long[alist.size()];
		Iterator<Long> alistI = alist.iterator();
		
		for (int i = 0; i < tmpArray.length; i++){
			tmpArray[i] = alistI.next().longValue();
		}
		return tmpArray;
	}

	// Turn a list of "key=value" combinations delimited by var_delim into a hash map

	public static HashMap<String,String> stringToHashMap(String request, String var_delim, String eq_delim){
		HashMap<String,String> tmpReq = new HashMap<String,String>();
		StringTokenizer st = new StringTokenizer(request, var_delim);
		while (st.hasMoreTokens()){
			String p = st.nextToken();
			int idx_sep = p.indexOf(eq_delim);
			// Entries without eq_delim or with an empty key are skipped. The value is not trimmed
			// and keeps any later separators, so "a=b=c" maps a to "b=c". A repeated key keeps the
			// last value.
			if (idx_sep > 0) {
				// get the variable, trim any white spaces	
			  String fldName = p.substring(0, idx_sep).trim();
			  tmpReq.put(fldName, p.substring(idx_sep + eq_delim.length()));
			}

		}
		return tmpReq;
	}

	// function to convert a vector to a string array
	
	public static String[] renderVector(Vector<java.lang.String> args) {
        return (String[])renderVector(args, String.class);
    }
    
    // render vector to an array of objects
    
    public static Object[] renderVector(Vector<?> vector, Class<?> clas){
        // A null vector returns null. Elements not assignable to clas throw ArrayStoreException.
        Object retVal[] = (Object[])Array.newInstance(clas, vector == null ? 0 : vector.size());
        return vector != null ? vector.toArray(retVal) : null;
    }
    
    // resizes an array, returns the same array if the size is unchanged
    
    public static Object resizeArray(Object oldArray, int newSize) {
		int oldSize = java.lang.reflect.Array.getLength(oldArray);
		// An unchanged size returns the very same array rather than a copy.
		if (newSize == oldSize)
			return oldArray;
		Class<?> elementType = oldArray.getClass().getComponentType();
		Object newArray;
		// A negative size returns null. Growing leaves the new slots at zero or null.
		if (elementType != null && newSize >= 0){
			newArray = Array.newInstance(elementType, newSize);
		}else
			newArray = null;
		if (newArray == null)
			return newArray;
		int preserveLength = Math.min(newSize, oldSize);
		if (preserveLength > 0)
			System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
		return newArray;
     }
    
    // Concatenates two arrays
    
    public static Object concatenateArray(Object a1, Object a2) {
    	// A null argument throws NullPointerException here, before the checks below.
    	Class<?> c1 = a1.getClass();
    	Class<?> c2 = a2.getClass();
    	if (c1 == null || c2 == null || !c1.isArray() || !c2.isArray()){
    		throw new IllegalArgumentException("Arguments are not arrays, null or not of the same type");
    	}
    	Class<?> e1, e2, componentType;
    	e1 = c1.getComponentType();
    	e2 = c2.getComponentType();
    	// The component types must be assignable one way or the other, and the result takes the
    	// wider one. For example, String[] plus Object[] gives Object[], while int[] plus long[]
    	// is rejected.
    	if (e1 == null || e2 == null || (!e1.isAssignableFrom(e2) && !e2.isAssignableFrom(e1))){
    		throw new IllegalArgumentException("Arguments are not arrays, null or not of the same type");
    	}
    	if (e1.isAssignableFrom(e2))
    		componentType = e1;
    	else
    		componentType = e2;
    	int a1Size = java.lang.reflect.Array.getLength(a1);
	   	int a2Size = java.lang.reflect.Array.getLength(a2);
	   	Object retVal = java.lang.reflect.Array.newInstance(componentType, a1Size + a2Size);
	   	System.arraycopy(a1, 0, retVal, 0, a1Size);
	   	System.arraycopy(a2, 0, retVal, a1Size, a2Size);
	   	return retVal;
    }
    
    // this sorts the array and places IPv6 addresses at the end of the list.
    // sort is invoked with the address of the list, it returns a sorted list
    
    public static InetAddress[] sort(InetAddress[] list){
    	InetAddress[] rList;
    	rList = list;
    	java.util.Arrays.sort(rList, new java.util.Comparator<InetAddress>(){
    		public int compare(InetAddress i1, InetAddress i2){
    			if (i1 instanceof Inet6Address){
    				if (i2 instanceof Inet6Address){
    					return i1.getHostAddress().compareTo(i2.getHostAddress());
    				}else{
    					return 1;
    				}
    			}else{
    				if (i2 instanceof Inet6Address){
    					return -1;
    				}else{
    					return i1.getHostAddress().compareTo(i2.getHostAddress());
    				}
    			}
    		}		
    	});
    	return rList;
    }
    
    // sort a list of strings
    
    public static String[] sort(String[] list){
    	java.util.Arrays.sort(list);
    	return list;
    }
    
    // convert an ipv6 address to ipv4 if the prefix is 64:ff9b::/96
    
    private static int unsignedByte(byte b){
      // Java bytes are signed, so masking maps them to 0-255. For example, (byte)0xC0 is -64 and
      // becomes 192.
      return b & 0xFF;
    }
    
    public static String ipv6ToIPv4(String ipv6Addr){
    	String retAddr = ipv6Addr;
    	try {
    	    // Inside 64:ff9b::/96 the IPv4 address sits in the last 32 bits. For example,
    	    // 64:ff9b::c000:201 becomes 192.0.2.1. Any failure returns the input unchanged.
    	    CIDRUtils ipv6NatPrefix = new CIDRUtils("64:ff9b::/96");
    		if (ipv6NatPrefix.isInRange(ipv6Addr)){
    			// the IPv4 address is held in the last four bytes
    			byte[] ip6Bytes = InetAddress.getByName(ipv6Addr).getAddress();
    			retAddr = String.format("%1$d.%2$d.%3$d.%4$d", unsignedByte(ip6Bytes[ip6Bytes.length - 4]), 
    					unsignedByte(ip6Bytes[ip6Bytes.length - 3]),
    					unsignedByte(ip6Bytes[ip6Bytes.length - 2]),
    					unsignedByte(ip6Bytes[ip6Bytes.length - 1])
    					);
    		}
    	}catch (Exception e) {}
    	return retAddr;
    }
    
    // Read a file into a string, returns null (error) if unsuccessfull 
    
    public static String readFile(File path) {
    	String retStr = null;
    	StringBuffer strBuf = new StringBuffer((int)path.length());
    	try {
    		// Decodes with the platform default charset. Any failure during reading returns null,
    		// never partial text.
    		FileReader tmpFr = new FileReader(path);
    		try {
    			char[] chBuf = new char[65535];
    			
    			while (true) {
    				int readLen = tmpFr.read(chBuf);
    				
    				if (readLen <= 0)
    					break;
    				strBuf.append(chBuf, 0, readLen);
    			}
    			retStr = strBuf.toString();
    			
    		}catch (Exception e1) {} finally {
    			try {
    				tmpFr.close();
    			}catch (Exception e1) {}
    		}
    	}catch (Exception e) {}
    	return retStr;
    }
    
    // Read a file into a byte array, returns null (error) if unsuccessfull 
    
    public static byte[] readFileBytes(File path) {
    	byte[] rBuf = null;
    	try {
    		FileInputStream fis = new FileInputStream(path);
    		try {
    			// Sized from the length at open time, so a file that shrinks meanwhile leaves
    			// trailing zero bytes.
    			rBuf = new byte[(int)path.length()];
    			// Read in the file
    			int bytesRead = 0, i = 0;
    			while (i < rBuf.length){
    				bytesRead = fis.read(rBuf, i, rBuf.length-i);
    				if(bytesRead <= 0)
    					break;
    				i += bytesRead;
    			}
    		}catch (Exception e) {
    			rBuf = null;  // failed
    		}finally{
    			try {
    				fis.close();
    			}catch (Exception e) {};
    		}
    	}catch (Exception e) {
    		rBuf = null;
    	}
    	return rBuf;
    }

    // Write an array of bytes to a new file, failures are only printed and true is returned
    
    public static boolean writeFile(File path, byte[] bArry) {
    	// try to delete the existing file but ignore any failures
    	try {
    		// The existing file is removed first so the new content fully replaces it.
    		path.delete();
    	}catch(Exception e) {}
    	// Make sure the parent directory exists
    	try {
    		path.getParentFile().mkdirs();
    	}catch(Exception e) {}
    	// Try to open the file
    	FileOutputStream fos = null;
    	try {
	    	fos = new FileOutputStream(path, false);
	    	fos.write(bArry);
    	}catch (Exception e) {e.printStackTrace();}finally{
    		try {
    			if (fos != null)
    				fos.close();
    		}catch (Exception e) {}
    	}
    	return true;
    }
    
    // Write a string to a file, overwrite if it exists
    
    public static boolean writeFile(File path, String instr) {
    	// Encodes with the platform default charset.
    	return writeFile(path, instr.getBytes());
    }
    
    // String replaceall function
    
    public static String replace(String instr, String search, String rpl){
    	int  st, le;
    	st = 0;
    	if (rpl == null) rpl = "";
    	int rl = rpl.length();
    	while (instr != null){
    		st = instr.indexOf(search, st);
    		if (st < 0) break;
    		le = search.length();
    		instr = instr.substring(0, st) + rpl + instr.substring(st + le);
    		// Skips past the inserted text so it is never searched again. For example, replacing
    		// "a" with "aa" in "a" gives "aa". A null instr returns null, and a null rpl deletes
    		// the matches.
    		st += rl;
    	}
    	return(instr);
    }
    
    // compare two byte arrays
    
    public static boolean compareBytes(byte[] b1, byte b2[]){
    	// Two nulls compare equal. One null, or differing lengths, compares unequal.
    	if (!((b1 == null) && (b2 == null)) && !((b1 != null) && (b2 != null) && ( b1.length == b2.length))) return false;
    	try {
    		for (int i = 0; (b1 != null) && i < b1.length; i++){
    			if (b1[i] != b2[i]){
    				return false;
    			}
    		}
    	}catch (Exception e) {
    		return false;
    	}
    	return true;
    }
    
    // Simple convert the bytes into Hex format String.
    
    public static String bytesToHexString(byte[] data) {
    		return bytesToHexString(data, 0, data.length);
    }

    public static String bytesToHexString(byte[] data, int start, int len) {
		StringBuffer hex = new StringBuffer();
		// In this form null data yields an empty string, while the one-argument form throws on
		// null.
		for (int i = start; (data != null) && (i < (start + len)); i++) {
			hex.append(String.format("%0$02x", data[i]));
		}
		return hex.toString();
    }
    
    // compress a byte and return the compressed byte array
    
    public static byte[] compress(byte[] inbuf){
    	byte[] retB = null;
    	ByteArrayOutputStream bs = null;
    	GZIPOutputStream os = null;
    	try {
	    	bs = new ByteArrayOutputStream();
	    	os = new GZIPOutputStream(bs);
	    	try {
		    	os.write(inbuf);
		    	os.flush();
		    	// write the remaining compressed data and the gzip trailer
		    	os.finish();
		    	retB = bs.toByteArray();
	    	}catch (Exception e){
	    		retB = null;
	    	}finally {
	    		try {
	    			os.close();
	    		}catch(Exception e) {}
	    		try {
	    			bs.close();
	    		}catch(Exception e) {}
	    	}
    	}catch (Exception e) {}
    	return retB;
    }
    
    // decompress a byte array and return the decompressed byte array
    
    public static byte[] decompress(byte inbuf[]) {
    	byte[] retB = null;
    	ByteArrayInputStream bs = null;
    	GZIPInputStream is = null;
    	try {
    		bs = new ByteArrayInputStream(inbuf);
			is = new GZIPInputStream(bs);
			try {
				retB = readEntireStream(is);
			}catch(Exception e) {
				retB = null;
			}finally {
				try {
					is.close();
				}catch (Exception e) {}
				try {
					bs.close();
				}catch (Exception e) {}
			}
    	}catch (Exception e) {}
    	return retB;
    }

    // read an entire stream into a buffer, returns null if fails
    // set maxSize to know the max size of the stream
    
    public static byte[] readEntireStream(InputStream in){
    	return readEntireStream(in, -1);
    }
    
    public static byte[] readEntireStream(InputStream in, int maxSize){
    	byte[] inBuf = null;
    	try {
			if (maxSize == 0){
				return new byte[0];
			}
			// A non-negative maxSize is an exact cap: never more than maxSize bytes are read, and
			// a shorter stream is trimmed to what arrived. For example, maxSize 100 on a 60-byte
			// stream returns 60 bytes.
			if (maxSize >= 0){
		    	inBuf = new byte[maxSize];
		    	int i = 0, nRead;
		    	while (i < inBuf.length){
		    		nRead = in.read(inBuf, i, inBuf.length-i);
		    		if(nRead < 0){
		    			break;
		    		}
		    		i += nRead;
		    	}
		    	inBuf = (byte[])resizeArray(inBuf, i);
			}else{
				// A negative maxSize means the length is unknown. The buffer starts at 262144
				// bytes and is filled in reads of at most 131072 bytes.
				int t, nRead = 0, bSize = 4*65536;
				int bufIncSize = bSize, pos = 0;
				inBuf = new byte[bSize];
				byte[] rbuf = new byte[bSize/2];
				// A read returning 0 ends the loop just as end of stream does.
				while( ((nRead = in.read(rbuf)) > 0)){
					// Grows by 262144 bytes until pos+nRead fits, leaving t as the new end. For
					// example, pos 200000 plus a full 131072-byte read needs 331072, so the buffer
					// goes from 262144 to 524288.
					for (t = nRead+pos; t > inBuf.length; t = nRead+pos){
						inBuf = (byte[])resizeArray(inBuf, inBuf.length+bufIncSize);
					}
					System.arraycopy(rbuf, 0, inBuf, pos, nRead);
					pos = t;
				}
				// Trims to the exact byte count, so an empty stream yields a zero-length array.
				inBuf = (byte[])resizeArray(inBuf, pos);
			}
		}catch (Exception e) {
			inBuf = null;
		}
		return inBuf;
    }
    
    // read an entire URL into a byte buffer, returns null if fails
    
    public static byte[] readEntireURL(String uri) {
    	byte[] inBuf = null;
    	InputStream is = null;
    	try {
    		URL realURL = new URL(uri);
    		URLConnection con = realURL.openConnection();
    		con.setDoInput(true);
    		// A length of -1 when unknown selects the growing path. A length of 0 returns an empty
    		// array without reading.
    		int contentLength = con.getContentLength();
    		is = con.getInputStream();
    		try {
    			inBuf = readEntireStream(is, contentLength);
    		}catch (Exception e) {
    			inBuf = null;
    		}finally {
    			try {
    				is.close();
    			}catch (Exception e) {}
    		}
    	}catch (Exception e) {
    		inBuf = null;
    	}
    	return inBuf;
    }

    // function to generate a password
    
    public static String generatePassword(){
    	char[] pChar = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    	char[] chBuf = new char[8];
    	// Each of the 8 characters is drawn from 62 symbols, about 47.6 bits in total.
    	SecureRandom srand = new SecureRandom();
    	for (int i = 0; i < chBuf.length; i++){
    		chBuf[i] = pChar[srand.nextInt(pChar.length)];
    	}
    	return new String(chBuf);
    }
    
    // Get MD5 hash of supplied array (returns 16 byte array)

    public static byte[] MD5(byte[] stuff){
    	return hash(stuff, "MD5");
    }
    
    // Get SHA1 hash of supplied array (returns 20 byte array)
    
    public static byte[] SHA1(byte[] stuff){
    	// "SHA" is the standard algorithm alias for SHA-1.
    	return hash(stuff, "SHA");
    }
    
    public static byte[] SHA1(String stuff){
    	return SHA1(stuff.getBytes());
    }
    
    // Get SHA-256 hash of supplied array (returns 32 byte array)
    
    public static byte[] SHA256(byte[] stuff){
    	return hash(stuff, "SHA-256");
    }
    
    public static byte[] SHA256(String stuff){
    	return SHA256(stuff.getBytes());
    }
    
    // Get SHA-512 hash of supplied array (returns 64 byte array)
    
    public static byte[] SHA512(byte[] stuff){
    	return hash(stuff, "SHA-512");
    }
    
    public static byte[] SHA512(String stuff){
    	return SHA512(stuff.getBytes());
    }
    
    private static byte[] hash(byte[] stuff, String algorithm){
    	byte[] retH = null;
    	try {
    		MessageDigest md = MessageDigest.getInstance(algorithm);
    		md.update(stuff);
    		retH = md.digest();
    	}catch(Exception e){
    		System.out.println("ERROR: No messge digest function supported (algorithm: " + algorithm + ").");
    		retH = new byte[40];
    	}
    	return retH;
    }
    
    // shows a dialog with the given text and an OK button
    
    public static void showOKDialog(Context cax, String text){
    	AlertDialog.Builder builder = new AlertDialog.Builder(cax);
    	builder.setMessage(text);
    	// The positive button closes the dialog by itself, so the listener needs no body.
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which){
    			// Nothing to do, lets close the dialog
    		}
    	});
    	AlertDialog alertDialog = builder.create();
    	alertDialog.show();
    }
    
     public static void showLongToast(Context ctx, String text) {
    	Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG); 
    	toast.show();
    }
    
     // Generic function to post and get URLs, throws if the connection fails
     
     public static byte[] doRequest(String postData, String urlToRead) throws IOException {
		URL url;
 		HttpURLConnection conn;
 		OutputStream os = null;
 		InputStream is = null;
		url = new URL(urlToRead);
		conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setDoInput(true);
			// A non-null postData turns the request into a POST. The body goes out as raw bytes in
			// the platform default charset.
			if(postData != null) {
				conn.setDoOutput(true);
				os = conn.getOutputStream();
				URLEncoder.encode(postData, "UTF-8");
				os.write(postData.getBytes());
				os.flush();
			}
			conn.connect();
			is = conn.getInputStream();
			// As in readEntireURL, an unknown length of -1 reads until end of stream.
			return readEntireStream(is, conn.getContentLength());
		}finally {
			try {
				os.close();
			}catch (Exception e) {}
			try {
				is.close();
			}catch (Exception e) {}	
			if(urlToRead != null) {
				try {
					conn.getInputStream().close();
				}catch (Exception e) {}	
				try {
					conn.disconnect();
				}catch (Exception e) {}
			}
		}
     }
     
     // parse an int from an object, returns 0 if that is not possible
     
     public static int objectAsInt(Object obj){
    	 if(obj instanceof Integer){
    		 return ((Integer) obj);
    	 }
    	 try {
    		 // Null, decimal text such as "12.5", whitespace or out-of-range values all return 0.
    		 return Integer.parseInt(obj.toString());
    	 }catch (Exception e){
    	 }
    	 return 0;
     }
}
