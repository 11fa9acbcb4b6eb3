/*
 * Holds constant relative directory names for certificate storage, plus the external storage root
 * read from Android's Environment when the interface is first initialized. Each issuer gets a
 * name, a directory NPKI/<name> and a user directory NPKI/<name>/USER, all built by concatenation.
 * The GPKI constants instead form GPKI/Certificate/class1 and class2. Fields of an interface are
 * implicitly static and final, so every caller shares the same strings.
 */
package com.selvetra.ks;

import android.os.Environment;

public interface KSCertificateDirectory {
    // 경로
	public final static String SDCARD_ROOT = Environment
	.getExternalStorageDirectory().getPath();
	
    // 경로 이름
    public final static String NPKI = "NPKI";
    /**
     * Appended as the last segment of every *_USERDIR constant.
     */
    public final static String USER = "USER";

    // CrossCert
    public final static String CROSSCERT = "CrossCert";
    /**
     * Each *_DIR is NPKI, a '/' and the issuer name with no leading slash, so it is relative; the
     * *_USERDIR line after it adds "/USER".
     */
    public final static String CROSSCERT_DIR = NPKI + "/" + CROSSCERT;
    public final static String CROSSCERT_USERDIR = CROSSCERT_DIR + "/" + USER;

    // KICA
    public final static String KICA = "KICA";
    public final static String KICA_DIR = NPKI + "/" + KICA;
    public final static String KICA_USERDIR = KICA_DIR + "/" + USER;

    // KISA
    public final static String KISA = "KISA";
    public final static String KISA_DIR = NPKI + "/" + KISA;
    public final static String KISA_USERDIR = KISA_DIR + "/" + USER;

    // NCASign
    public final static String NCASIGN = "NCASign";
    public final static String NCASIGN_DIR = NPKI + "/" + NCASIGN;
    public final static String NCASIGN_USERDIR = NCASIGN_DIR + "/" + USER;

    // DalroNia
    public final static String DALRONIA = "DalroNia";
    public final static String DALRONIA_DIR = NPKI + "/" + DALRONIA;
    public final static String DALRONIA_USERDIR = DALRONIA_DIR + "/" + USER;

    // TradeSign
    public final static String TRADESIGN = "TradeSign";
    public final static String TRADESIGN_DIR = NPKI + "/" + TRADESIGN;
    public final static String TRADESIGN_USERDIR = TRADESIGN_DIR + "/" + USER;

    // yessign
    public final static String YESSIGN = "yessign";
    public final static String YESSIGN_DIR = NPKI + "/" + YESSIGN;
    public final static String YESSIGN_USERDIR = YESSIGN_DIR + "/" + USER;

    // GPKI
    public final static String GPKI = "GPKI";
    public final static String CERTIFICATE = "Certificate";
    public final static String CLASS1 = "class1";
    public final static String CLASS2 = "class2";
    /**
     * Gives "GPKI/Certificate/class1"; CLASS2_DIR differs only in its last segment.
     */
    public final static String CLASS1_DIR = GPKI + "/" + CERTIFICATE + "/" + CLASS1;
    public final static String CLASS2_DIR = GPKI + "/" + CERTIFICATE + "/" + CLASS2;
    public final static String GOVERNMANT_OF_KOREA = "Government of Korea";
}
