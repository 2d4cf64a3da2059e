package com.ibm.security;

public class XorStringDecoder {
	static final transient String decodedValue;
	static {
			char[] tok = "".toCharArray();
			for (int i = 0, len = tok.length; i < len; i++) {
				tok[i] ^= (i%5==0)?6:(i%5==1)?86:(i%5==2)?61:(i%5==3)?20:12;
			}
			decodedValue = new String(tok).intern();
	}
}
