/*
 * Stand-in for the GAIA library (com.qualcomm.libraries.gaia), which no registry serves: a small
 * working replacement written from this project's calls.
 */
package com.qualcomm.libraries.gaia;

/**
 * Thrown when bytes do not form a GAIA packet, or a packet cannot be built.
 */
public class GaiaException extends Exception {
    public GaiaException(String message) {
        super(message);
    }
}
