/*
 * Digest for the app check; tests see SHA1 sent as hash_id 1, SHA256 as 2.
 */
package com.nortevia.xas;

/**
 * hash function used for the app integrity check
 */
public enum HashType {
	SHA1,
	SHA256
}
