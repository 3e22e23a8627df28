/*
 * Holds fixed release constants for one component and exposes them through static accessors, so
 * callers read version data without creating an instance. The numeric and string forms are
 * computed from the same three release numbers. main prints the identification line and the full
 * tag listing.
 */
package com.solrilor.km;

public class kmversion
{
	private static final int    version_releasemajor  = 1;
	private static final int    version_releaseminor  = 10;
	private static final int    version_releasepatch  = 1;

	private static final char   version_infixchar   = 0x2e;
	private static final char   version_suffixchar  = 0x20;
	private static final long    version_checkintimehigh = 0;
	private static final long   version_checkintimelow = 1061891558;
	private static final String version_checkinstring = "2003-08-26 10:52:38";
	private static final String version_buildstring  = "2003-08-26 10:52:38";
	private static final String version_compname      = "kmjava";
	/**
	 * Joins the three release numbers with the infix character, then appends a fixed literal
	 * suffix, not version_suffixchar. version_str is built the same way, so both hold identical
	 * text.
	 */
	private static final String version_no        = "".concat(Integer.toString(version_releasemajor)).concat(Character.toString(version_infixchar)).concat(Integer.toString(version_releaseminor)).concat(Character.toString(version_infixchar)).concat(Integer.toString(version_releasepatch)).concat("cam1");
	private static final String version_str       = "".concat(Integer.toString(version_releasemajor)).concat(Character.toString(version_infixchar)).concat(Integer.toString(version_releaseminor)).concat(Character.toString(version_infixchar)).concat(Integer.toString(version_releasepatch)).concat("cam1");

	/**
	 * Each line holds a slash-separated component path, a space and that component's tag. Every
	 * line ends in a newline.
	 */
	private static final String version_alltagsstring =
		"kmjava 1.10.1cam1\n" +
			 "kmjava/build 2.11.23cam3\n" +
			 "kmjava/jutils 1.2.0cam21\n" +
			 "kmjava/jutils/build 2.11.23cam3\n" +
			 "kmjava/jutils/cutils 1.4.4cam8\n" +
			 "kmjava/jutils/cutils/build 2.11.23cam3\n" +
			 "kmjava/nfjava 1.10.0cam11\n" +
			 "kmjava/nfjava/build 2.11.23cam3\n" +
			 "kmjava/nfjava/nflibs 2.6.3cam3\n" +
			 "kmjava/nfjava/nflibs/build 2.11.23cam3\n" +
			 "kmjava/nfjava/nflibs/emclib 1.1.1cam52\n" +
			 "kmjava/nfjava/nflibs/emclib/build 2.11.23cam3\n" +
			 "kmjava/nfjava/nflibs/cutils 1.4.4cam8\n" +
			 "kmjava/nfjava/nflibs/cutils/build 2.11.23cam3\n" +
			 "kmjava/nfjava/jutils 1.2.0cam21\n" +
			 "kmjava/nfjava/jutils/build 2.11.23cam3\n" +
			 "kmjava/nfjava/jutils/cutils 1.4.4cam8\n" +
			 "kmjava/nfjava/jutils/cutils/build 2.11.23cam3\n" +
			 "kmjava/sworld 1.29.12cam5\n" +
			 "kmjava/sworld/build 2.11.23cam3\n" +
			 "kmjava/sworld/cutils 1.4.4cam8\n" +
			 "kmjava/sworld/cutils/build 2.11.23cam3\n" +
			 "kmjava/sworld/nflibs 2.6.3cam3\n" +
			 "kmjava/sworld/nflibs/build 2.11.23cam3\n" +
			 "kmjava/sworld/nflibs/emclib 1.1.1cam52\n" +
			 "kmjava/sworld/nflibs/emclib/build 2.11.23cam3\n" +
			 "kmjava/sworld/nflibs/cutils 1.4.4cam8\n" +
			 "kmjava/sworld/nflibs/cutils/build 2.11.23cam3\n";

	/**
	 * The sub...String accessors return these tags. They repeat values from the listing above but
	 * are not derived from it, so a change must be made in both places.
	 */
	private static final String version_sub_build = "2.11.23cam3";
	private static final String version_sub_jutils = "1.2.0cam21";
	private static final String version_sub_sworld = "1.29.12cam5";
	private static final String version_sub_nfjava = "1.10.0cam11";
	
	/**
	 * Encodes the version as major + minor/1000 + patch/1000000, so 1 + 0.010 + 0.000001 =
	 * 1.010001. Minor and patch must stay below 1000 to keep their digits apart. The suffix term
	 * divides in int arithmetic before the cast, so it adds 0 for any char, and both branches
	 * return the same value.
	 */
	public static final double version() {
		if (version_suffixchar==0) {
			return ((double)version_releasemajor) +((double)version_releaseminor/1000) +
				((double)version_releasepatch/1000000);
		} else {
			return ((double)version_releasemajor) +((double)version_releaseminor/1000) +
				((double)version_releasepatch/1000000) + ((double)(version_suffixchar/1000000000));
		}
	}

	/**
	 * Adding a char to a String appends the character itself, not its numeric code. So the
	 * non-zero branch appends version_suffixchar right after the patch number.
	 */
	public static final String versionString() {
		if (version_suffixchar==0) {
			return "" +version_releasemajor +version_infixchar +version_releaseminor +version_infixchar +version_releasepatch;
		} else {
			return "" +version_releasemajor +version_infixchar +version_releaseminor +version_infixchar +version_releasepatch +version_suffixchar;
		}
	}

	public static final String checkinString() {
		return version_checkinstring;
	}

	public static final String buildString() {
		return version_buildstring;
	}
	public static final String compnameString() {
		return version_compname;
	}
	public static final String versionnoString() {
		return version_no;
	}
	public static final String versionstrString() {
		return version_str;
	}
	public static final String alltagsString() {
		return version_alltagsstring;
	}
	/**
	 * println adds its own newline after the listing's trailing one, so the output ends with a
	 * blank line.
	 */
	public static void main(String[] argv) {
		System.out.println("This is kmversion " +versionnoString() + " " + checkinString());
		System.out.println(alltagsString());
	}
	public static final String subbuildString() {
		return version_sub_build;
	}
	public static final String subjutilsString() {
		return version_sub_jutils;
	}
	public static final String subsworldString() {
		return version_sub_sworld;
	}
	public static final String subnfjavaString() {
		return version_sub_nfjava;
	}

	/**
	 * All members are static, so this private constructor only stops instantiation.
	 */
	private kmversion() {}
}
