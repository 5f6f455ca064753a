package com.teltavan.crypto;

/**
 * Holds the key algorithms the program can generate and sign with.
 */
public class KeyAlgorithms {
    /** A key algorithm, named as the JCA names it. */
    public enum KeyAlgorithm { RSA, EC }
}
