/*
 * Holds decoding settings: one enable flag per symbology, flags for the four scan directions, and
 * numeric limits for passes, region size and gaps. The copy constructor copies every field one by
 * one. Only scanRight starts true; the other flags start false.
 */
package barcode2;

import java.io.Serializable;
import java.util.Properties;

public class Options implements Serializable
{
	public boolean code128, code32, code39, code93, upcA, upcE, ean13, ean8,
	      i2of5, itf14, codabar, telepen, pdf417, rss14, rssLimited, code11,
	      patch, microQr, qrCode, dataMatrix, postnet, planet, rm4scc, australia,
	      intelligentMail, plus2, plus5, checksum, scanRight=true, scanDown,
	      scanLeft, scanUp;
	boolean optionR;
	public int passLimit = 5;
	public int minRegionSize = 1;
	int maxGap = 128;
	
	public Properties extraProperties = null;
	
	public Options()
	{	
	}
	
	/**
	 * extraProperties is assigned by reference, so the copy and the source share one Properties
	 * object, and changes to it are seen by both.
	 */
	public Options(Options opt)
	{
		this();
		code128 = opt.code128;
		code32 = opt.code32;
		code39 = opt.code39;
		code93 = opt.code93;
		upcA = opt.upcA;
		upcE = opt.upcE;
		ean13 = opt.ean13;
		ean8 = opt.ean8;
		i2of5 = opt.i2of5;
		itf14 = opt.itf14;
		codabar = opt.codabar;
		telepen = opt.telepen;
		pdf417 = opt.pdf417;
		rss14 = opt.rss14;
		rssLimited = opt.rssLimited;
		code11 = opt.code11;
		patch = opt.patch;
		microQr = opt.microQr;
		qrCode = opt.qrCode;
		dataMatrix = opt.dataMatrix;
		postnet = opt.postnet;
		planet = opt.planet;
		rm4scc = opt.rm4scc;
		australia = opt.australia;
		intelligentMail = opt.intelligentMail;
		plus2 = opt.plus2;
		plus5 = opt.plus5;
		checksum = opt.checksum;
		scanRight = opt.scanRight;
		scanDown = opt.scanDown;
		scanLeft = opt.scanLeft;
		scanUp = opt.scanUp;
		optionR = opt.optionR;

		passLimit = opt.passLimit;
		minRegionSize = opt.minRegionSize;
		maxGap = opt.maxGap;
		extraProperties = opt.extraProperties;
	}
}
