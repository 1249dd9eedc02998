/*
 * Stand-in for the maker's crypto module libXecureCrypto.so, which can't be had: XecureAppShield only
 * loads it and hands its path to CheckApp; the digests of the stand-in libXAS_jni.so come from OpenSSL.
 */
int XecureCrypto_loaded(void)
{
	return 1;
}
