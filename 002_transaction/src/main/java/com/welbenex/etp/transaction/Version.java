package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

import java.time.LocalDate;

public class Version {
    private static final String BUILD_VERSION_MAJOR = "26";
    private static final String BUILD_VERSION_MINOR = "3";
    private static final String BUILD_VERSION_SUBMINOR = "10";
    private static final String BUILD_DATE_TIME = "2026-03-10_23:40:46_UTC on 64f51e3e2b12 by ";
    private static final String COMPANY_NAME = "Heirloom Computing Inc.";
    private static final String PRODUCT_NAME = "Heirloom - Elastic Transaction Platform";
    /**
     * The end year comes from the clock when the class is initialised.
     */
    private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-"+ LocalDate.now().getYear()+" Heirloom Computing Inc.";
    
    private static int VERSION_MAJOR = 0;
    private static int VERSION_MINOR = 0;
    private static int VERSION_SUBMINOR = 0;

    static {
        // If a parse fails, it and any later fields stay zero and the error is ignored.
        try { 
        	VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
        	VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
        	VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
        } catch (Exception e) {
        }
    }      
    
	public static void CheckLic() {
		String resp = HCILicensing.LicenseCheck("hpaas-cbl-rts",1,false);
		// An empty response prints nothing; any other text goes to standard error.
		if (!resp.equals("")) System.err.println(resp);
		return;
	}

	public static void main(String[] args) {
		outputVersion();
    	try {
    		// Loading by name first means a missing class ends in the caught exception instead of
    		// calling CheckLic.
    		Class<?> lic = Class.forName("com.welbenex.ecc.HCILicensing");
    		if (lic != null) CheckLic();
    	} catch (ClassNotFoundException e) {}
	}
	
	public static void outputVersion() {
		System.out.println(getVersion());
		System.out.println(getCopyright());
		System.out.println(getBuildDateTime());
	}
	
	public static String getProduct() {
		return PRODUCT_NAME;
	}
	
	public static String getVersion() {
		// With the current constants this gives the product name followed by V26.3.10.
		return PRODUCT_NAME+" V"+VERSION_MAJOR+"."+VERSION_MINOR+"."+VERSION_SUBMINOR;
	}

	public static String getCompany() {
		return COMPANY_NAME;
	}

	public static String getCopyright() {
		return PRODUCT_COPYRIGHT;
	}

	public static String getBuildDateTime() {
		// A stamp beginning with '@' gives an empty string instead of a Build line.
		return (BUILD_DATE_TIME.charAt(0) == '@') ? "" : "Build "+BUILD_DATE_TIME;
	}

	public static int getMajor() {
		return VERSION_MAJOR;
	}
	
	public static int getMinor() {
		return VERSION_MINOR;
	}
	
	public static int getSubMinor() {
		return VERSION_SUBMINOR;
	}
}
