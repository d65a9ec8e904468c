/*
 * Turns stored audio settings and the device CPU score into the live echo cancellation, packet
 * loss concealment, noise suppression and gain control state, then prunes the codec set by edition
 * level, library load state and earlier encode load. applyAudioConfig reads everything through
 * config, writes the results back into config's fields, and logs its decisions through account.
 * The work runs in three separate try blocks, so an exception in the echo, denoise or gain section
 * does not stop the override copy or the codec pruning. Both account and config must be set before
 * the call.
 */
package com.lanmelio.mizudroid.sipstack;

/*
 * Applies the audio settings: codec choice, echo cancellation, noise
 * suppression, gain control and the high-load safeguards for the codecs.
 */
public final class AudioConfigurator
{
	/**
	 * Receives the codec list, preferred codec, copied overrides and log lines, and finally
	 * applyMediaSettings when that is enabled.
	 */
	public SipAccount account;
	/**
	 * Serves as both input (settings, CPU score, echo damping, library states) and output (every
	 * resolved mode, level and codec priority).
	 */
	public AudioEngine config;

	// ##########################################################################
	// ##							  APPLY AUDIO SETTINGS						##
	// ##########################################################################
	
	public final void applyAudioConfig()
	{
		
		//aec values:
		//-1 = auto
		//0 = none
		//1 = software
		//2 = hardware
		//3 = fast
		//4 = volume

		int oldaec;
		// True when applyCodecList reports automatic codec handling; only then does the high-load
		// downgrade block further down run.
		boolean automode;
		
		// Both G.722.1 priorities are cleared first, so they become non-zero only if
		// applyCodecList sets them; the edition check may clear them again.
		config.codecG7221 = config.codecG7221Uwb = 0;
		
		automode = account.applyCodecList(config.getSetting("codec"));
		account.setPreferredCodec(config.getSetting("prefcodec")); 
		
		try
		{
			// plc_orig replaces plcSetting when present. 0 or less turns PLC off, above 1 forces
			// it on, and exactly 1 decides from echo damping and then CPU score. Example: setting
			// 1, echoDamping 0, CPU score 800 gives PLC on.
			config.plcSetting = config.getIntSetting("plc_orig", config.plcSetting);
			if (config.plcSetting >= 1)
			{
				if (config.plcSetting > 1)
					config.plcEnabled = true;
				else
				{
					if (config.echoDamping <= -9)
						config.plcEnabled = true;
					else if (config.echoDamping >= 9)
					{
						config.plcEnabled = false;
					}
					else if (config.getCpuScore() > 700)
						config.plcEnabled = true;
					else
						config.plcEnabled = false;
				}
			}
			else
				config.plcEnabled = false;
			
			// Keeps the computed PLC state as the default, separate from plcEnabled.
			config.plcEnabledDefault = config.plcEnabled;
			// hardwareMedia later fixes the denoise and AGC levels: 1 zeroes them, 2 sets them to
			// 1, and 1 also stops the explicit modes from raising them.
			config.hardwareMedia = config.getIntSetting("hardwaremedia", config.hardwareMedia);
			
			config.denoiseSetting = config.getIntSetting("denoise", config.denoiseSetting);
			// The stored denoise value is rotated 1->2, 2->3, 3->1. In the ladder below, 1 is
			// auto, 2 moderate and 3 aggressive, so a stored 1 becomes moderate. The rotated value
			// is only the default for denoise_orig, and a present denoise_orig is used as it is.
			if (config.denoiseSetting == 1) config.denoiseSetting = 2;
			else if (config.denoiseSetting == 2) config.denoiseSetting = 3;
			else if (config.denoiseSetting == 3) config.denoiseSetting = 1;
			config.denoiseSetting = config.getIntSetting("denoise_orig", config.denoiseSetting);
			
			config.agcSetting = config.getIntSetting("agc", config.agcSetting);
			// Same rotation as for denoise; the agc ladder below reads 1 as auto, 2 as aggressive
			// and 3 as hard, and agc_orig wins when present.
			if (config.agcSetting == 1) config.agcSetting = 2;
			else if (config.agcSetting == 2) config.agcSetting = 3;
			else if (config.agcSetting == 3) config.agcSetting = 1;
			config.agcSetting = config.getIntSetting("agc_orig", config.agcSetting);
			
			// aecCalculated 1 or 2 pushes the automatic AEC decision toward off or on, combined
			// with the sign of echoDamping.
			config.aecCalculated = config.getIntSetting("doaeccalculated", config.aecCalculated);
			
			config.aecMode = config.getIntSetting("aec", config.aecMode);
			oldaec = config.aecMode;
			
			// Gives a default type string for the numeric aec setting; values outside 0..3 keep
			// the current aecType.
			switch (config.aecMode)
			{
				case 0:
					config.aecType = "none";
					break;
				case 1:
					config.aecType = "auto";
					break;
				case 2:
					config.aecType = "auto";
					break;
				case 3:
					config.aecType = "software,hardware,fast";
					break;
			}

			// aec_orig is read first and aectype second, so aectype wins when both are set.
			config.aecType = config.getStringSetting("aec_orig", config.aecType);
			config.aecType = config.getStringSetting("aectype", config.aecType);
			config.hardwareMedia = config.getIntSetting("hardwaremedia", config.hardwareMedia);
			
			// Commas on both sides let each token match only as a whole item: ",-1," holds no
			// ",1,". Example: "software,fast" becomes ",software,fast," and sets selectsoftware
			// and selectfast.
			String tmpaec = ","+config.aecType+",";
			
			account.log(5, "EVENT, selected aec is (" + AudioEngine.intToStr(config.aecMode)+") "+tmpaec);
			
			boolean selectauto = false;
			boolean selectnone = false;
			boolean selectsoftware = false;
			boolean selecthardware = false;
			boolean selectfast = false;
			boolean selectvolume = false;
			
			// An empty aecType gives ",," of length 2, which is treated as auto.
			if (tmpaec.length() < 3) selectauto = true;
			
			if (tmpaec.indexOf(",-1,") >= 0 || tmpaec.indexOf(",auto,") >= 0)
				selectauto = true;
			
			if (tmpaec.indexOf(",0,") >= 0 || tmpaec.indexOf(",none,") >= 0)
				selectnone = true;
			
			if (tmpaec.indexOf(",1,") >= 0 || tmpaec.indexOf(",software,") >= 0)
				selectsoftware = true;
			
			if (tmpaec.indexOf(",2,") >= 0 || tmpaec.indexOf(",hardware,") >= 0)
				selecthardware = true;
			
			if (tmpaec.indexOf(",3,") >= 0 || tmpaec.indexOf(",fast,") >= 0)
				selectfast = true;
			
			if (tmpaec.indexOf(",4,") >= 0 || tmpaec.indexOf(",volume,") >= 0)
				selectvolume = true;
			
			// A string with no recognised token also falls back to auto.
			if (!selectauto && !selectnone && !selectsoftware && !selecthardware && !selectfast && !selectvolume)
				selectauto = true;
			
			// Auto overrides every explicit choice in the same string.
			if (selectauto)
				selectnone = selectsoftware = selecthardware = selectfast = selectvolume = false;
			
			// After the auto reset, none is dropped whenever another option is also listed.
			// Example: "none,fast" keeps only fast.
			if (selectnone && (selectauto || selectsoftware || selecthardware || selectfast || selectvolume))
				selectnone = false;
			
			// aecRequested ends as 0 (none), 1 (auto) or 2 (software). Hardware, fast or volume
			// alone leave both fields at 0 and act only through aecFast, aecNative and aecVolume.
			config.aecMode = 0;
			config.aecRequested = 0;
			
			if (selectnone)
			{
				config.aecRequested = 0;
				config.aecMode = 0;
			}
			else
			{
				if (selectsoftware)
				{
					config.aecRequested = 2;
					config.aecMode = 2;
				}
				else
				{
					if (selectauto)
					{
						config.aecRequested = 1;
						config.aecMode = 1;
					}
				}
			}
			
			// Fast takes priority over hardware. Outside the none case, aecFast and aecNative keep
			// their earlier config values unless set to 2 here, and the auto branch further down
			// resolves a value of 1.
			if (selectnone)
			{
				config.aecFast = 0;
				config.aecNative = 0;
				config.aecVolume = 0;
			}
			else
			{
				if (selectfast)
				{
					config.aecFast = 2;
				}
				else
				{
					if (selecthardware)
						config.aecNative = 2;
				}
			}
			
			if (selectvolume)
				config.aecVolume = 2;
			
			// realaeccalc holds a code for the rule that chose aecMode; it is only logged.
			int actualaecmode = config.aecRequested;
			int realaeccalc;

			if (actualaecmode >= 1)
			{
				// Explicit software request: AEC is switched on regardless of measurements.
				if (actualaecmode > 1)
				{
					config.aecMode = 1;
					realaeccalc = 2;
				}
				else
				{
					// Automatic request: rules are tried in order and the first match wins.
					// Calibration combined with the damping sign comes first, then very large or
					// small damping, calibration alone, moderate damping, and finally CPU score.
					// Example: echoDamping 5, aecCalculated 0, agc 2, CPU 900 fails every damping
					// rule, takes the last else, and 900 > 850 gives aecMode 1 with decision 11.
					if (config.echoDamping >= 0 && config.aecCalculated == 1)
					{
						config.aecMode = 0;
						realaeccalc = 3;
					} else
					if (config.echoDamping <= 0 && config.aecCalculated == 2)
					{
						config.aecMode = 1;
						realaeccalc = 4;
					} else if (config.echoDamping <= -18)
					{//echo damping very big
						config.aecMode = 1;
						realaeccalc = 5;
					} else if (config.echoDamping >= 18)
					{//echo damping very small
						config.aecMode = 0;
						realaeccalc = 6;
					} else if (config.aecCalculated == 1)
					{
						config.aecMode = 0;
						realaeccalc = 7;
					} else if (config.aecCalculated == 2)
					{
						config.aecMode = 1;
						realaeccalc = 8;
					} else
					if (config.echoDamping <= -9)
					{//echo damping big
						config.aecMode = 1;
						realaeccalc = 9;
					} else
					if (config.echoDamping >= 9)
					{ //echo damping small
						config.aecMode = 0;
						realaeccalc = 10;
					} else if (config.agcSetting <= 1 && config.denoiseSetting <= 1)
					{
						if (config.getCpuScore() <= 1150)
						{
							realaeccalc = 14;
							config.aecMode = 0;
						}
						else
						{
							realaeccalc = 13;
							config.aecMode = 1;
						}
					} else
					{
						if (config.getCpuScore() <= 850)
						{
							realaeccalc = 12;
							config.aecMode = 0;
						}
						else
						{
							realaeccalc = 11;
							config.aecMode = 1;
						}
					}
				}
			}
			else
			{
				// No AEC requested (none, or only hardware, fast or volume).
				config.aecMode = 0;
				realaeccalc = 1;
			}
			
			int realcalcfast = 0;
			int realcalcnative = 0;
			
			// In auto mode a value of 1 in aecFast or aecNative is resolved by CPU score to 0 or
			// 2, and the realcalc codes record which branch fired. Example: aecFast 1, aecMode 1,
			// CPU 900 gives aecFast 0 with decision 1.
			if (selectauto)
			{
				if (config.aecFast == 1)
				{
					if (config.aecMode == 1 && config.getCpuScore() < 1000)
					{
						config.aecFast = 0;
						realcalcfast = 1;
					}
					else if (config.aecMode > 1 && config.getCpuScore() < 750)
					{
						config.aecFast = 0;
						realcalcfast = 2;
					}
					else if (config.getCpuScore() > 750)
					{
						config.aecFast = 2;
						realcalcfast = 3;
					}
					else
					{
						config.aecFast = 0;
						realcalcfast = 4;
					}
				}
					
				if (config.aecNative == 1)
				{
					if (config.getCpuScore() > 550)
					{
						config.aecNative = 2;
						realcalcnative = 1;
					}
					else
					{
						config.aecNative = 0;
						realcalcnative = 2;
					}
				}
				else
					realcalcnative = 3;

				// Auto mode always turns volume-based echo handling off.
				config.aecVolume = 0;
			}
			
			// Only hardwareMedia 1 and 2 set levels here; other values keep the earlier denoise
			// and AGC levels.
			if (config.hardwareMedia == 1)
			{
				config.denoiseLevel = 0;
			}
			else if (config.hardwareMedia == 2)
			{
				config.denoiseLevel = 1;
			}

			if (config.hardwareMedia == 1)
			{
				config.agcLevel = 0;
			}
			else if (config.hardwareMedia == 2)
			{
				config.agcLevel = 1;
			}
			
			// denoiseSetting below 1 is off, 3 and up aggressive, 2 moderate, 1 auto.
			if (config.denoiseSetting < 1)
			{//denoise off
				config.denoiseMode = 0;
				config.denoiseLevel = 0;
			}
			else if (config.denoiseSetting > 2)
			{//denoise aggressive
				config.denoiseMode = 2;
				if (config.hardwareMedia != 1)
					config.denoiseLevel = 2;
			}
			else if (config.denoiseSetting > 1)
			{//denoise moderate
				config.denoiseMode = 1;
				if (config.hardwareMedia != 1)
					config.denoiseLevel = 1;
			}
			else
			{//denoise auto
				// Auto denoise uses higher CPU thresholds when AEC is off and AGC is auto or off.
				// Example: CPU 1500 gives mode 1 here (not above 1600) but mode 2 in the other
				// branch (above 1450).
				if (config.aecMode <= 0 && config.agcSetting <= 1 && config.aecRequested <= 1)
				{
					if (config.getCpuScore() > 1600)
					{
						config.denoiseMode = 2;
					}
					else if (config.getCpuScore() > 1350)
					{
						config.denoiseMode = 1;
					}
					else
					{
						config.denoiseMode = 0;
					}
				}
				else
				{
					if (config.getCpuScore() > 1450)
					{
						config.denoiseMode = 2;
					}
					else if (config.getCpuScore() > 1250)
					{
						config.denoiseMode = 1;
					}
					else
					{
						config.denoiseMode = 0;
					}
				}
			}
			
			int realcalcagc;
			
			// Explicit AGC modes raise agcLevel unless hardwareMedia is 1; the auto branch changes
			// only agcMode.
			if (config.agcSetting >= 1)
			{
				if (config.agcSetting > 2)
				{//agc hard
					realcalcagc = 2;
					if (config.hardwareMedia != 1)
						config.agcLevel = 2;
					config.agcMode = 2;//agc mode
				}
				else if (config.agcSetting > 1)
				{//agc aggressive
					realcalcagc = 3;
					if (config.hardwareMedia != 1)
						config.agcLevel = 1;
					config.agcMode = 1;//agc mode
				}
				else
				{//agc auto
					// With AEC on, mode 2 needs a CPU score above 1550, or aggressive denoise with
					// a score above 1400. Example: denoiseMode 2, CPU 1450 gives agcMode 2 with
					// decision 6.
					if (config.aecMode > 0)
					{//aec on

						if (config.denoiseMode > 1 && config.getCpuScore() > 1400)
						{
							config.agcMode = 2;
						}
					
						if (config.getCpuScore() > 1550 || (config.denoiseMode > 1 && config.getCpuScore() > 1400))
						{
							realcalcagc = 6;
							config.agcMode = 2;
						}
						else if (config.getCpuScore() > 1100)
						{
							realcalcagc = 7;
							config.agcMode = 1;
						}
						else
						{
							realcalcagc = 8;
							config.agcMode = 0;
						}
					}
					else
					{//aec off
						if (config.getCpuScore() > 1550)
						{
							realcalcagc = 9;
							config.agcMode = 2;
						}
						else if (config.getCpuScore() > 1300)
						{
							realcalcagc = 10;
							config.agcMode = 1;
						}
						else
						{
							realcalcagc = 11;
							config.agcMode = 0;
						}
					}
				}
			}
			else
			{//agc off
				// AGC off zeroes agcLevel even when hardwareMedia set it.
				realcalcagc = 1;
				config.agcLevel = 0;
				config.agcMode = 0;
			}
			
			String specialtag = "";
			if (selectauto) specialtag = ": auto";
			else specialtag = ": notauto";

			// One line with every resolved value; the decision codes appear in the order
			// aec/fast/native/agc.
			account.log(5, "EVENT, autovalues aec " + AudioEngine.intToStr(config.aecMode)+", aecfast: "+AudioEngine.intToStr(config.aecFast)+", aecvol: "+AudioEngine.intToStr(config.aecVolume)+", aecnative: "+AudioEngine.intToStr(config.aecNative)+", agc: "+AudioEngine.intToStr(config.agcMode)+" ("+AudioEngine.intToStr(config.agcSetting)+"), denoise: "+AudioEngine.intToStr(config.denoiseMode)
						+", plc: "+ AudioEngine.boolToStr(config.plcEnabled)+" (aecorigval: "+oldaec+"/"+AudioEngine.intToStr(config.aecRequested)+", str: "+config.aecType
						+", aeccalc: "+AudioEngine.intToStr(config.aecCalculated)+", hwmedia: "+AudioEngine.intToStr(config.hardwareMedia)+", aecdecision: "+AudioEngine.intToStr(realaeccalc) +"/"+AudioEngine.intToStr(realcalcfast)+"/"+AudioEngine.intToStr(realcalcnative)+"/"+AudioEngine.intToStr(realcalcagc)	+", "+specialtag+") ");
		}
		catch(Throwable e)
		{
		}	
		
		// A global override replaces the account value only when it is non-empty; otherwise the
		// account keeps its own.
		try
		{
			// copy the global overrides to the account when set
			if (AudioEngine.globalOverrideFirst.length() > 0)
				account.overrideFirst = AudioEngine.globalOverrideFirst;
			if (AudioEngine.globalOverrideSecond.length() > 0)
				account.overrideSecond = AudioEngine.globalOverrideSecond;
			if (AudioEngine.globalOverrideThird.length() > 0)
				account.overrideThird = AudioEngine.globalOverrideThird;
			if (AudioEngine.globalOverrideFourth.length() > 0)
				account.overrideFourth = AudioEngine.globalOverrideFourth;
				
		}catch(Throwable e){}			

		try
		{
			// Edition levels below 40 drop the wideband codecs, G.729, iLBC and the advanced and
			// extended feature flags; 20 or below also drops narrowband Speex and Opus, the
			// external library codec and robust mode.
			if (AudioEngine.editionLevel < 40)
			{
				config.codecG729 = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.codecSpeexWb = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.codecSpeexUwb = 0;
			}
			if (AudioEngine.editionLevel <= 20)
			{
				config.codecSpeex = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.codecOpusWb = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.codecOpusUwb = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.codecOpusSwb = 0;
			}
			if (AudioEngine.editionLevel <= 20)
			{
				config.codecOpusNb = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.codecG7221 = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.codecG7221Uwb = 0;
			}
			if (AudioEngine.editionLevel <= 20)
			{
				config.codecExtLib = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.advancedFeatures = false;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.codecIlbc = 0;
			}
			// Because levels below 40 already zeroed iLBC, this test can only hit levels 40 to 49.
			// There iLBC stays unless app type, license type, product name and registered build
			// all fail their checks.
			if (AudioEngine.editionLevel < 50 && config.codecIlbc > 0)
			{
				if (AudioEngine.appType != 3 && AudioEngine.licenseType != 4 && !AudioEngine.productName.equalsIgnoreCase("mizudroid") && !AudioEngine.productName.equalsIgnoreCase("mizuphone") && !config.isRegisteredBuild())
				{
					config.codecIlbc = 0;
				}
				
			}
			if (AudioEngine.editionLevel <= 20)
			{
				config.robustMode = 0;
			}
			if (AudioEngine.editionLevel < 40)
			{
				config.extendedFeatures = false;
			}
			
			// Encode priorities start equal to the pruned codec priorities. The high-load block
			// lowers both together for Speex and Opus, but only the codec value for G.729, iLBC
			// and G.722.1.
			config.speexEncodePriority = config.codecSpeex;
			config.speexWbEncodePriority = config.codecSpeexWb;
			config.speexUwbEncodePriority = config.codecSpeexUwb;
			config.opusNbEncodePriority = config.codecOpusNb;
			config.opusWbEncodePriority = config.codecOpusWb;
			config.opusUwbEncodePriority = config.codecOpusUwb;
			config.opusSwbEncodePriority = config.codecOpusSwb;
			
			// Library state 3 always disables G.729; the warning is logged only after at least 3
			// load tries with native library state 0 or 1.
			if (config.g729LibState == 3)
			{
				if (config.codecLoadTries >= 3 && (config.getNativeLibState() == 1 || config.getNativeLibState() == 0))
					account.log(3, "WARNING,disabling codec because cannot load");
				config.codecG729 = 0;
			}
			
			if (config.extLibState == 3)
			{
				config.codecExtLib = 0;
			}
			
			// Runs only in automatic codec mode. Each preferred codec (priority above 1) is
			// checked against its stored encode-CPU flag, where 2 marks earlier high load. It is
			// then handled if highLoadAction is 2 or more, or its use_ setting is 1 or less.
			// Lowering to 1 still needs highLoadAction above 0, and reporting needs highLoadReport
			// above 0. Example: highLoadAction 1 with use_speex 2 leaves Speex unchanged.
			if (automode)
			{
				if (config.codecG729 > 1)//codecg729
				{	
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-107), 0) == 2)//codecg729
					{
						if ((config.highLoadAction >= 2) || config.getIntSetting("use_g729", 0) <= 1)
						{
							if (config.highLoadAction > 0) { config.codecG729 = 1; account.log(3, "WARNING,disabling codecG729 because previous high load on encode"); }//codecg729
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecG729 encode",401);
						}
					}
				}
				
				if (config.codecIlbc > 1)//codecilbc
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-108), 0) == 2)//codecilbc
					{
						if ((config.highLoadAction >= 2) || config.getIntSetting("use_ilbc", 0) <= 1)
						{
							if (config.highLoadAction > 0) { config.codecIlbc = 1; account.log(3, "WARNING,disabling codecILBC because previous high load on encode"); }//codecilbc
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecILBC encode",402);
						}
					}
				}
				

				if (config.codecSpeex > 1)//codecspeex
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-103), 0) == 2)//codecspeex
					{
						if ((config.highLoadAction >= 2) || config.getIntSetting("use_speex", 0) <= 1)
						{
							if (config.highLoadAction > 0) { config.codecSpeex = 1; config.speexEncodePriority=1; account.log(3, "WARNING,disabling codecSPEEX because previous high load on encode"); }//codecspeex
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecSPEEX encode",403);
						}
					}
				}

				if (config.codecSpeexWb > 1)//codecspeexwb
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-104), 0) == 2)//codecspeexwb
					{
						if ((config.highLoadAction >= 2) || config.getIntSetting("use_speexwb", 0) <= 1)
						{
							if (config.highLoadAction > 0) { config.codecSpeexWb = 1; config.speexWbEncodePriority=1; account.log(3, "WARNING,disabling codecSPEEXWB because previous high load on encode"); }//codecspeexwb
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecSPEEXWB encode",404);
						}
					}
				}

				if (config.codecSpeexUwb > 1)//codecspeexuwb
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-105), 0) == 2)//codecspeexuwb
					{
						if ((config.highLoadAction >= 2) || config.getIntSetting("use_speexuwb", 0) <= 1)
						{
							if (config.highLoadAction > 0) { config.codecSpeexUwb = 1; config.speexUwbEncodePriority=1; account.log(3, "WARNING,disabling codecSPEEXUWB because previous high load on encode"); }//codecspeexuwb
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecSPEEXUWB encode",405);
						}
					}
				}

				if (config.codecOpusNb > 1)//codecopusnb
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-109), 0) == 2)//codecopusnb
					{
						if ((config.highLoadAction >= 2) || config.getIntSetting("use_opusnb", 0) <= 1)
						{
							if (config.highLoadAction > 0) { config.codecOpusNb = 1; config.opusNbEncodePriority=1; account.log(3, "WARNING,disabling codecOPUS because previous high load on encode"); }//codecOPUS
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecOPUS encode",406);
						}
					}
				}

				if (config.codecOpusWb > 1)//codecopuswb
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-1011), 0) == 2)//codecopuswb
					{
						// Opus WB is also handled when the shared use_opus setting is 1 or less.
						if ((config.highLoadAction >= 2) || (config.getIntSetting("use_opuswb", 0) <= 1 || config.getIntSetting("use_opus", 0) <= 1))
						{
							if (config.highLoadAction > 0) { config.codecOpusWb = 1; config.opusWbEncodePriority=1; account.log(3, "WARNING,disabling codecOPUSWB because previous high load on encode"); }//codecOPUSWB
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecOPUSWB encode",407);
						}
					}
				}
				
				if (config.codecOpusUwb > 1)//codecopusuwb
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-1013), 0) == 2)//codecopusuwb
					{
						if ((config.highLoadAction >= 2) || config.getIntSetting("use_opusuwb", 0) <= 1)
						{
							if (config.highLoadAction > 0) { config.codecOpusUwb = 1; config.opusUwbEncodePriority=1; account.log(3, "WARNING,disabling codecOPUSUWB because previous high load on encode"); }//codecOPUSUWB
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecOPUSUWB encode",408);
						}
					}
				}

				if (config.codecOpusSwb > 1)//codecopusswb
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-1012), 0) == 2)//codecopusswb
					{
						if ((config.highLoadAction >= 2) || config.getIntSetting("use_opusswb", 0) <= 1)
						{
							if (config.highLoadAction > 0) { config.codecOpusSwb = 1; config.opusSwbEncodePriority=1; account.log(3, "WARNING,disabling codecOPUSSWB because previous high load on encode"); }//codecOPUSSWB
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecOPUSSWB encode",409);
						}
					}
				}
				
				if (config.codecG7221 > 1)//codecg7221
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-1014), 0) == 2)//codecg7221
					{
						if ((config.highLoadAction >= 2) || (config.getIntSetting("use_g7221", 0) <= 1))
						{
							if (config.highLoadAction > 0) { config.codecG7221 = 1; account.log(3, "WARNING,disabling codecG7221 because previous high load on encode"); }//codecG7221
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecG7221 encode",410);
						}
					}
				}

				if (config.codecG7221Uwb > 1)//codecg7221uwb
				{
					if (config.getIntSetting("codecencodecputime"+AudioEngine.intToStr(-1015), 0) == 2)//codecg7221uwb
					{
						if ((config.highLoadAction >= 2) || (config.getIntSetting("use_g7221uwb", 0) <= 1))
						{
							if (config.highLoadAction > 0) { config.codecG7221Uwb = 1; account.log(3, "WARNING,disabling codecG7221UWB because previous high load on encode"); }//codecG7221UWB
							if (config.highLoadReport > 0) config.reportEvent("HIGHLOAD,high cpu load at previous codecG7221UWB encode",410);
						}
					}
				}

			}
			
			// If pruning left no codec at priority 2 or more, G.711 A-law becomes preferred and
			// µ-law is at least enabled, so some codec remains selectable.
			if (
					config.codecIlbc < 2 && 
					config.codecG711u < 2 && 
					config.codecG711a < 2 && 
					config.codecG729 < 2 && 
					config.codecSpeex < 2 && 
					config.codecExtLib < 2 && 
					config.codecSpeexWb < 2 && 
					config.codecSpeexUwb < 2 && 
					config.codecOpusNb < 2 && 
					config.codecOpusWb < 2 && 
					config.codecOpusUwb < 2 && 
					config.codecOpusSwb < 2  && 
					config.codecG7221 < 2  && 
					config.codecG7221Uwb < 2)
			{//nincs megadva codec prioritas, szoval beallitjuk
				
				config.codecG711a = 2;

				if (config.codecG711u < 1)
					config.codecG711u = 1;
			}
			
		}
		catch(Throwable e1)
		{
			// Exceptions from the codec section are logged under this tag, while the two earlier
			// try blocks discard theirs.
			config.logException(3,"init 0002",e1);
		}
		

		// When applyMediaOnInit is false, the computed values stay in config and are not pushed to
		// the account here.
		if (config.applyMediaOnInit)
		{
			account.applyMediaSettings();
		}
		

	}

}
