package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
