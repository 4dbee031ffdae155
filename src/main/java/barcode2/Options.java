package barcode2;

import java.io.Serializable;
import java.util.Properties;

/**
 * Serializable, so a serialized instance also carries the package-private optionR and maxGap.
 */
public class Options implements Serializable
{
	public boolean optionDo, optionV, optionS, optionW, optionO,
	      optionVoid, optionT, optionLong, optionK;
	boolean optionR;
	public boolean
	      optionNew, optionU, optionTry, optionL, optionChar,
	      optionN, optionD, optionB, optionP, optionElse,
	      optionI, optionInt, optionX, optionE, optionJ, optionH, optionC,
	      optionFor, optionIf, optionCase=true, optionGoto, optionG,
	      optionByte;
	public int passLimit = 5;
	public int minRegionSize = 1;
	int maxGap = 128;
	
	public Properties extraProperties = null;
	
	public Options()
	{	
	}
	
	/**
	 * Copies every field, including package-private ones. extraProperties is assigned, not cloned,
	 * so both instances share one Properties object.
	 */
	public Options(Options opt)
	{
		this();
		optionE = opt.optionE;
		optionDo = opt.optionDo;
		optionV = opt.optionV;
		optionS = opt.optionS;
		optionW = opt.optionW;
		optionO = opt.optionO;
		optionVoid = opt.optionVoid;
		optionT = opt.optionT;
		optionLong = opt.optionLong;
		optionK = opt.optionK;
		optionR = opt.optionR;
		optionNew = opt.optionNew;
		optionU = opt.optionU;
		optionTry = opt.optionTry;
		optionL = opt.optionL;
		optionChar = opt.optionChar;
		optionN = opt.optionN;
		optionD = opt.optionD;
		optionB = opt.optionB;
		optionP = opt.optionP;
		optionElse = opt.optionElse;
		optionI = opt.optionI;
		optionInt = opt.optionInt;
		optionX = opt.optionX;
		optionJ = opt.optionJ;
		optionH = opt.optionH;
		optionC = opt.optionC;
		optionFor = opt.optionFor;
		optionIf = opt.optionIf;
		optionCase = opt.optionCase;
		optionGoto = opt.optionGoto;
		optionG = opt.optionG;
		optionByte = opt.optionByte;

		passLimit = opt.passLimit;
		minRegionSize = opt.minRegionSize;
		maxGap = opt.maxGap;
		extraProperties = opt.extraProperties;
	}
}
