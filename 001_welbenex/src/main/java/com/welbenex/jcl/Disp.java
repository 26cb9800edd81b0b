package com.welbenex.jcl;

/**
 * The values of a DD's DISP: its status, and what becomes of it on normal and abnormal end.
 */
public enum Disp {
    NEW, OLD, SHR, MOD, KEEP, DELETE, CATLG, UNCATLG, PASS
}
