/*
 * Collects per-SIM details from Android telephony APIs and condenses them into one bracketed text
 * summary in simSummary, while keeping the data SIM's entry in currentSim and a count of active
 * SIMs in validSimCount. The constructor gets a TelephonyManager and calls refreshSimInfo, which
 * resets the counters, reads the slot count and picks a path by API level. Single-slot devices get
 * a one-entry list. Multi-slot devices load the default data, voice and SMS ids, then build the
 * list with buildSimListModern above O_MR1 or buildSimListLegacy otherwise. Older devices reported
 * as dual-SIM read system properties in loadSimProperties. slotScore reads the id fields that
 * loadDefaultIds fills, so the ids must be loaded before any list is built, and each successful
 * path ends in formatSimList.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.SimDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gathers information for all installed SIM cards.
 */
@SuppressLint("InlinedApi")
public class SimManager {
	
	/**
	 * Read once when the class loads; every version check in this class compares against this
	 * value.
	 */
	public static final int sdkVersion = Build.VERSION.SDK_INT;

	public Context context = null;

	public int validSimCount = 0;
	/**
	 * -32768 means the slot count is not known yet. slotScore returns 0 while it holds, loops
	 * bounded by phoneCount run zero times, and readPhoneCount maps a -1 result to it.
	 */
	public int phoneCount = -32768;
	
	/**
	 * Slot indexes of the default data, voice and SMS phones. loadDefaultIds fills them only at
	 * O_MR1 and below, so on newer levels slot 0 stays the assumed data slot unless they are set
	 * elsewhere.
	 */
	public int dataPhoneId = 0;
	public int voicePhoneId = 0;
	public int smsPhoneId = 0;
	
	/**
	 * Default subscription ids, where -1 means none. loadDefaultIds fills them above M.
	 */
	public int dataSubId = -1;
	public int voiceSubId = -1;
	public int smsSubId = -1;
	
	/**
	 * True from API 22 upward, since LOLLIPOP is API 21.
	 */
	public boolean isNewApi = sdkVersion > android.os.Build.VERSION_CODES.LOLLIPOP;
	/**
	 * Set from the phone-state permission check in refreshSimInfo and cleared if listing
	 * subscriptions throws; while false, both builders take their slot-based path.
	 */
	public boolean subscriptionsEnabled = false;
	
	/**
	 * Replaced by every list build with the entry that holds the data role.
	 */
	public SimDetails currentSim = new SimDetails();
	/**
	 * Stays null until formatSimList first runs, and keeps its old value when a refresh fails.
	 */
	public String simSummary = null;
	
	public SimManager(Context context) {
		this.context = context;
		TelephonyManager telephonyManager = null;
		try {
			// If no manager can be had, the value stays null and is treated like a device with no
			// phone radio.
			telephonyManager = TelephonyProvider.getInstance().getTelephonyManager();
		} catch (final TelephonyManagerError e) {
			// Do nothing
		}
		// PHONE_TYPE_NONE marks a device without telephony, such as a Wi-Fi-only tablet; then
		// phoneCount becomes 0 and no refresh runs, so simSummary stays null.
		final boolean hasData = telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		if (hasData) {
			refreshSimInfo(telephonyManager);
		} else {
			phoneCount = 0;
		}
	}
	
    // Role flags: 4 = data, 1 = voice, 2 = sms
    public final int slotScore(
            final int slot,
            final int id,
            final int dataIndex,
            final int voiceIndex,
            final int smsIndex,
            final int dataId,
            final int voiceId,
            final int smsId) {
        // The score is the sum of the role flags an entry holds, so a slot with data and SMS
        // scores 4+2=6, and a single-phone device scores 7 for all roles. With id -16384 the slot
        // is matched against the phone indexes; otherwise the id is matched against the
        // subscription ids. Example: phoneCount 2, id -16384, slot 1, dataIndex 0, voiceIndex 1,
        // smsIndex 1 gives 1+2=3.
        int result = 0;
        // While the count is unknown, no slot is given any role.
        if (phoneCount == -32768) {
            return result;
        } else if (phoneCount == 1) {
            result += 7;
        } else if (id == -16384) {
            if (slot == dataIndex) {
                result += 4;
            }
            if (slot == voiceIndex) {
                result += 1;
            }
            if (slot == smsIndex) {
                result += 2;
            }
        } else {
            if (id == dataId) {
                result += 4;
            }
            if (id == voiceId) {
                result += 1;
            }
            if (id == smsId) {
                result += 2;
            }
        }
        return result;
    }
    
    public final int querySimState(
    		final TelephonyManager telephonyManager,
    		final int slotIndex) {
		int simState;
		// From API 26 the public per-slot call is used. Older levels go through the reflection
		// helper, which returns text; a null result becomes SIM_STATE_UNKNOWN, and non-numeric
		// text makes parseInt throw, which lands in the catch of refreshSimInfo.
		if (sdkVersion > Build.VERSION_CODES.N_MR1) {
			simState = telephonyManager.getSimState(slotIndex);
		} else {
			final String simState8x = SimDetails.invokeStringMethod(
					telephonyManager, 
					"getSimState",
					slotIndex);
			simState = simState8x != null ? Integer.parseInt(simState8x) : TelephonyManager.SIM_STATE_UNKNOWN;
		}
		return simState;
    }
    
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
    public final void buildSimListLegacy (
                final TelephonyManager telephonyManager, 
                final List<SubscriptionInfo> subscriptions) {
            // Builds one entry per slot or per subscription, pads the list to phoneCount and
            // formats it without sorting, so the order follows slot or subscription order.
            final List<SimDetails> simList = new ArrayList<SimDetails>();
            if (telephonyManager != null) {
            	// With no usable subscription list, slots 0 to phoneCount-1 are walked and each is
            	// scored by phone index.
            	if (!subscriptionsEnabled || subscriptions == null || subscriptions.size() == 0) {
            		for (int slotIndex = 0; slotIndex < phoneCount; slotIndex++) {
            			final int simState = querySimState(telephonyManager, slotIndex);
            			// Only the data slot is given dataSubId and kept as currentSim; every
            			// other slot gets subscription id -1.
            			if (slotIndex == dataPhoneId) {
                            currentSim = new SimDetails(
                                context,
                                telephonyManager,
                                null,
                                slotIndex,
                                dataSubId,
                                simState,
                                slotScore(slotIndex, -16384, dataPhoneId, voicePhoneId, smsPhoneId, dataSubId, voiceSubId, smsSubId),
                                subscriptionsEnabled);
                            simList.add(currentSim);
                            if (currentSim.isActive()) {
                                validSimCount++;
                            }
                        } else {
                            final SimDetails simDetails = new SimDetails(
                                context,
                                telephonyManager,
                                null,
                                slotIndex,
                                -1,
                                simState,
                                slotScore(slotIndex, -16384, dataPhoneId, voicePhoneId, smsPhoneId, dataSubId, voiceSubId, smsSubId),
                                subscriptionsEnabled);
                            simList.add(simDetails);
                            if (simDetails.isActive()) {
                                validSimCount++;
                            }
                        }
                    }
                } else {
                    // One entry per active subscription, scored by its slot index because id
                    // -16384 is passed.
                    for (final SubscriptionInfo subscription : subscriptions) {
                        final int slotIndex = subscription.getSimSlotIndex();
                        if (slotIndex == dataPhoneId) {
                            currentSim = new SimDetails(
                                context,
                                telephonyManager,
                                subscription,
                                slotIndex,
                                subscription.getSubscriptionId(),
                                querySimState(telephonyManager, slotIndex),
                                slotScore(slotIndex, -16384, dataPhoneId, voicePhoneId, smsPhoneId, dataSubId, voiceSubId, smsSubId),
                                subscriptionsEnabled);
                            simList.add(currentSim);
                        } else {
                            simList.add(
                                new SimDetails(
                                    context,
                                    telephonyManager,
                                    subscription,
                                    slotIndex,
                                    subscription.getSubscriptionId(),
                                    querySimState(telephonyManager, slotIndex),
                                    slotScore(slotIndex, -16384, dataPhoneId, voicePhoneId, smsPhoneId, dataSubId, voiceSubId, smsSubId),
                                    subscriptionsEnabled));
                        }
                        // Here a SIM counts as valid when its MNC is non-negative, not when
                        // isActive says so.
                        if (subscription.getMnc() >= 0) {
                        	validSimCount++;
                        }
                    }
            	}
                // At this point we may not have a full list, so let's pad the list if needed
                for (int i = simList.size(); i < phoneCount; i++) {
                    simList.add(new SimDetails(1, -1));
                }
            } else { // No telephony manager: fill the list with empty entries
                // Without a manager, currentSim and every slot entry are default-constructed
                // details.
                currentSim = new SimDetails();
                for (int i = 0; i < phoneCount; i++) {
                    simList.add(new SimDetails());
                }
            }
            formatSimList(simList);
	}
    
    
    public final void loadDefaultIds(
    		final Class<SubscriptionManager> subscriptionManager8x, 
    		final SubscriptionManager subscriptionManager) {
    	// Subscription ids are read only above M (API 25 and up). From API 31 the active data
    	// subscription is preferred, with the default used when that is negative or
    	// Integer.MAX_VALUE.
    	if (sdkVersion > Build.VERSION_CODES.M) {
	    	if (sdkVersion > Build.VERSION_CODES.Q) {
	            dataSubId = SubscriptionManager.getActiveDataSubscriptionId();
			}
	        if (dataSubId < 0 || dataSubId == Integer.MAX_VALUE) {
	            dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
	        }
	        voiceSubId = SubscriptionManager.getDefaultVoiceSubscriptionId();
	        smsSubId = SubscriptionManager.getDefaultSmsSubscriptionId();
    	}
    	// Phone indexes are read only at O_MR1 and below, so from API 25 to 27 both blocks run.
    	if (sdkVersion <= Build.VERSION_CODES.O_MR1) {
        	// The hidden default-phone getters are called by reflection, which needs the class
        	// object and API 21 or later.
        	if (subscriptionManager8x != null && sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
        		dataPhoneId = SimDetails.invokeIntMethod(
        				subscriptionManager8x, 
        				"getDefaultDataPhoneId", 
        				subscriptionManager);
        		voicePhoneId = SimDetails.invokeIntMethod(
        				subscriptionManager8x, 
        				"getDefaultVoicePhoneId", 
        				subscriptionManager);
        		smsPhoneId = SimDetails.invokeIntMethod(
        				subscriptionManager8x, 
        				"getDefaultSmsPhoneId", 
        				subscriptionManager);
            } else {
                // Fallback to a system property. An empty value, or any exception including a
                // non-numeric value failing parseInt, leaves dataPhoneId at -1, so no slot matches
                // as the data slot.
                try {
                    final String simPreference = PhoneProperties.getSystemProperty("persist.sys.dataprefer.simid");
                    if (simPreference.equals("")) {
                        dataPhoneId = -1;
                    } else {
                        dataPhoneId = Integer.parseInt(simPreference);
                    }
                } catch (final Exception e) {
                    dataPhoneId = -1;
                }
            }
        }
    }
    
    @TargetApi(android.os.Build.VERSION_CODES.P)
    public final void buildSimListModern (
                final TelephonyManager telephonyManager, 
                final List<SubscriptionInfo> subscriptions) {
            // Builds the list from default subscription roles or from the active subscriptions,
            // pads it to phoneCount, sorts it by slot and formats it.
            final List<SimDetails> simList = new ArrayList<SimDetails>();
            if (telephonyManager != null) {
            	// Without a subscription list, up to three role entries are built from the default
            	// data, voice and SMS subscription ids.
            	if (!subscriptionsEnabled || subscriptions == null || subscriptions.size() == 0) {
            		int dataSlotIndex;
            		int voiceSlotIndex;
            		int smsSlotIndex;
            		// If a slot lookup throws, all three indexes become -16384 rather than only
            		// the failing one.
            		try {
            			dataSlotIndex = SubscriptionManager.getSlotIndex(dataSubId);
            			voiceSlotIndex = SubscriptionManager.getSlotIndex(voiceSubId);
            			smsSlotIndex = SubscriptionManager.getSlotIndex(smsSubId);
            		} catch (final Exception e) {
            			dataSlotIndex = -16384;
                		voiceSlotIndex = -16384;
                		smsSlotIndex = -16384;
            		}
            		// The data entry is always first and becomes currentSim; -16384 is passed as
            		// its SIM state. With dataSubId 3, voiceSubId 3 and smsSubId 5, its score is
            		// 4+1=5.
            		currentSim = new SimDetails(
            				context,
            				subscriptionsEnabled,
	            			telephonyManager,
	            			null,
	            			dataSlotIndex,
	            			dataSubId,
	            			-16384,
	            			slotScore(
	            					dataSlotIndex, 
	            					dataSubId, 
	            					dataPhoneId, 
	            					voicePhoneId, 
	            					smsPhoneId, 
	            					dataSubId, 
	            					voiceSubId, 
	            					smsSubId));
	            		simList.add(currentSim);
		             	if (currentSim.isActive()) {
	            			validSimCount++;
	            		}
	            		SimDetails voiceSim = null;
	            		// A voice entry is made only when a voice subscription is set and differs
	            		// from the data one, so a shared subscription is not listed twice.
	            		if (voiceSubId != -1 && dataSubId != voiceSubId) {
	            			voiceSim = new SimDetails(
	            					context,
	            					subscriptionsEnabled,
	            					telephonyManager,
	            					null,
	            					voiceSlotIndex,
	            					voiceSubId,
	            					-16384,
	            					slotScore(
	            							voiceSlotIndex, 
	            							voiceSubId, 
	            							dataPhoneId, 
	            							voicePhoneId, 
	            							smsPhoneId, 
	            							dataSubId,
	            							voiceSubId, 
	            							smsSubId));
	            		}
	            		SimDetails smsSim = null;
	            		// An SMS entry is made only when its subscription differs from both data
	            		// and voice.
	            		if (smsSubId != -1 && dataSubId != smsSubId && voiceSubId != smsSubId) {
		            		smsSim = new SimDetails(
		            				context,
		            				subscriptionsEnabled, 
		            				telephonyManager, 
		            				null,
		            				smsSlotIndex, 
		            				smsSubId, 
		            				-16384,
		            				slotScore(
		            						smsSlotIndex, 
		            						smsSubId, 
		            						dataPhoneId, 
		            						voicePhoneId, 
		            						smsPhoneId, 
		            						dataSubId, 
		            						voiceSubId, 
		            						smsSubId));
	            		}
	            		// Two-slot devices get exactly one second entry, chosen in this order: a
	            		// voice entry not duplicating data, such an SMS entry, an active voice
	            		// entry, an active SMS entry, any voice entry, then a (0, -1) placeholder.
	            		// The list then holds two entries.
	            		if (phoneCount == 2) {
	            			if (voiceSim != null && !currentSim.isDuplicateOf(voiceSim)) {
	            				simList.add(voiceSim);
	            			} else if (smsSim != null && !currentSim.isDuplicateOf(smsSim)) {
	            				simList.add(smsSim);
	            			} else if (voiceSim != null && voiceSim.isActive()) {
	            				simList.add(voiceSim);
	            			} else if (smsSim != null && smsSim.isActive()) {
	            				simList.add(smsSim);
	            			} else if (voiceSim != null) {
	            				simList.add(voiceSim);
	            			} else {
	            				simList.add(new SimDetails(0, -1));
	            			}
	            			boolean useHandset = true;
	            			// Slot types come from PhoneProperties; only when both slots report
	            			// type 5 is the second entry rebuilt from operator data.
	            			final int[] slotTypes = PhoneProperties.getSimSlotInfo(useHandset);
	            			// Both slots of type 5: rebuild the second entry from the operator info of the other slot
	            			if (slotTypes[0] == 5
	            					&& slotTypes[1] == 5) {
	            				// simOps holds name and code pairs: indexes 0 and 1 for slot 0, 2
	            				// and 3 for slot 1, as loadSimProperties also reads them.
	            				final String[] simOps = PhoneProperties.getSimOperatorInfo(useHandset, slotTypes);
	            				String operator_Alpha, operator_numeric;
	            				int x;
	            				// If the data entry matches slot 0's operator, the second entry
	            				// should describe slot 1, and it is replaced only when its code
	            				// differs from slot 1's. x holds the slot to rebuild, and -1 means
	            				// keep the entry as is.
	            				if (currentSim.operatorName.equals(simOps[0]) && currentSim.operatorCode.equals(simOps[1])) {
	            					if (!simList.get(1).operatorCode.equals(simOps[3])) {
	                					x = 1;
	                					operator_Alpha = simOps[2];
	                					operator_numeric = simOps[3];
	                				} else {
	                					x = -1;
	                					operator_Alpha = "-32768";
	                					operator_numeric = "-32768";
	                				}
	            				} else if (currentSim.operatorName.equals(simOps[2]) && currentSim.operatorCode.equals(simOps[3])) {
	            					if (!simList.get(1).operatorCode.equals(simOps[1])) {
	                					x = 0;
	                					operator_Alpha = simOps[0];
	                					operator_numeric = simOps[1];
	                				} else {
	                					x = -1;
	                					operator_Alpha = "-32768";
	                					operator_numeric = "-32768";
	                				}
	            				} else {
	            					x = -1;
	            					operator_numeric = "-32768";
	                				operator_Alpha = "-32768";
	            				}
	            				if (x != -1) {
	            					// Removing index 1 and then adding puts the rebuilt entry back
	            					// at index 1, so the list still holds two entries.
	            					simList.remove(1);
	            					simList.add(
	            							new SimDetails(
	            									"-32768", 
	            									operator_Alpha, 
	            									operator_numeric, 
	            									x, 
	            									5, 
	            									0));
		            			}
		            		}
		            		// The second entry is counted after any rebuild, so the count reflects
		            		// the entry that stays.
		            		if (simList.get(1).isActive()) {
	            				validSimCount++;
	            			}
	            		} else {
	            			if (voiceSim != null) {
	            				simList.add(voiceSim);
	            			} else {
	            				simList.add(new SimDetails(0, -1));
	            			}
	            			if (smsSim != null) {
	            				simList.add(smsSim);
	            			} else {
	            				simList.add(new SimDetails(0, -1));
	            			}
		            		if (simList.get(1).isActive()) {
	            				validSimCount++;
	            			}
	            			if (simList.get(2).isActive()) {
	            				validSimCount++;
	            			}
	            		}
            		}else {
                		// With subscriptions, the one matching dataSubId becomes currentSim; the
                		// others are added only when their slot differs from currentSim's.
                		for (final SubscriptionInfo subscription : subscriptions) {
                			final int subId = subscription.getSubscriptionId();
                			final int slotIndex = subscription.getSimSlotIndex();
                			if (subId == dataSubId) {
                				currentSim = new SimDetails(
	            					context,
	            					subscriptionsEnabled,
	            					telephonyManager, 
	            					subscription,
	            					slotIndex, 
	        						subId,
	        						telephonyManager.getSimState(slotIndex),
	        						slotScore(
	        								slotIndex, 
	        								subId, 
	        								dataPhoneId, 
	        								voicePhoneId, 
	        								smsPhoneId, 
	        								dataSubId, 
	        								voiceSubId, 
	        								smsSubId));
	            				simList.add(currentSim);
	            				if (subscription.getMnc() >= 0) {
                        			validSimCount++;
                        		}
	                		} else if (currentSim.slotIndex != slotIndex) {
	                			final SimDetails nextSim = new SimDetails(
	            						context,
	            						subscriptionsEnabled,
	            						telephonyManager, 
	            						subscription, 
	            						slotIndex, 
	            						subId, 
	            						telephonyManager.getSimState(slotIndex), 
	            						slotScore(
	            								slotIndex, 
	            								subId, 
	            								dataPhoneId, 
	            								voicePhoneId, 
	            								smsPhoneId, 
	            								dataSubId, 
	            								voiceSubId, 
	            								smsSubId));
	            				simList.add(nextSim);
	            				if (subscription.getMnc() >= 0) {
                        			validSimCount++;
                        		}
	            			}
                        }
                	}
                // At this point we may not have a full list, so let's pad the list if needed
                for (int i = simList.size(); i < phoneCount; i++) {
                    simList.add(new SimDetails(1, -1));
                }
            } else { // No telephony manager: fill the list with empty entries
                currentSim = new SimDetails();
                for (int i = 0; i < phoneCount; i++) {
                    simList.add(new SimDetails());
                }
            }
            // Collections.sort is stable, so entries with equal slot indexes keep their insertion
            // order; slot values here are small, so the subtraction cannot overflow.
            Collections.sort(simList, new Comparator<SimDetails>() {
                @Override
                public int compare(final SimDetails a, final SimDetails b) {
                    return a.slotIndex - b.slotIndex;
                }
            });
            formatSimList(simList);
	}
	
    public void refreshSimInfo(final TelephonyManager telephonyManager) {
        try {
            // Only these three fields are reset. The voice and SMS ids and the phone indexes keep
            // their values unless loadDefaultIds overwrites them.
            this.validSimCount = 0;
            this.phoneCount = -32768;
            this.dataSubId = -1;
            subscriptionsEnabled = NetworkUtils.hasPhoneStatePermission(context);
            // 21 is LOLLIPOP, so this branch covers API 22 and up.
            if (sdkVersion > 21) {
                if (telephonyManager != null) {
                    readPhoneCount(telephonyManager);         
                }
                // This includes the unknown count -32768, which remains when no manager is passed
                // or the count cannot be read.
                if (phoneCount < 2) { // Fewer than two slots: report a single SIM
                	currentSim = new SimDetails(context, subscriptionsEnabled);
                    // parseInt throws on a non-numeric operator code, which ends in the catch
                    // below, so simSummary is not updated on that path.
                    if (Integer.parseInt(currentSim.operatorCode) >= 0) {
                        validSimCount = 1;
                    }
                    formatSimList(new ArrayList<SimDetails>(Arrays.asList(currentSim)));
                } else {
                    // The class object is passed so loadDefaultIds can reach the hidden
                    // default-phone getters by reflection.
                    final Class<SubscriptionManager> subscriptionManager8x = SubscriptionManager.class;
                    final SubscriptionManager subscriptionManager;
                    subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    loadDefaultIds(subscriptionManager8x, subscriptionManager);
                    List<SubscriptionInfo> subscriptions = null;
                    if (subscriptionsEnabled && subscriptionManager != null) {
	                    try {
	                        subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
	                    } catch (final Exception e) {
	                        Logging.logToSink(
	                            LogLevel.INFO.level, 
	                            "TUSimManager", 
	                            "GetActiveSubscriptionInfoList threw exception: ", 
	                            e);
	                        // Clearing the flag sends the builder down its slot-based path.
	                        subscriptionsEnabled = false;
	                    }
                    }
                    // O_MR1 is API 27, so the modern builder runs from API 28.
                    if (sdkVersion > android.os.Build.VERSION_CODES.O_MR1) {
                    	buildSimListModern(telephonyManager, subscriptions);
                    } else {
                    	buildSimListLegacy(telephonyManager, subscriptions);
                    }
                }
            } else if (PhoneProperties.isDualSimDevice()) {
                phoneCount = 2;
                loadSimProperties();
            } else {
                // Single-SIM devices on API 21 and below report one entry with a fixed count of 1.
                currentSim = new SimDetails(context, subscriptionsEnabled);
                phoneCount = 1;
                if (Integer.parseInt(currentSim.operatorCode) >= 0) {
                    validSimCount = 1;
                }
                formatSimList(new ArrayList<SimDetails>(Arrays.asList(currentSim)));
            }
        } catch (final Exception e) {
            // Any failure is logged and currentSim reset to empty details, while simSummary keeps
            // its previous value.
            Logging.logToSink(LogLevel.ERROR.level, "TUSimManager", "Error trying to refresh SIM information.", e);
            currentSim = new SimDetails();
        }
    }
    
    public final void readPhoneCount(final TelephonyManager mgr) {
    	// API 30+ uses the active modem count and API 26 to 29 getPhoneCount. Older levels use
    	// reflection, trying getSimCount when getPhoneCount yields -1.
    	if (sdkVersion > Build.VERSION_CODES.Q) {
        	phoneCount = mgr.getActiveModemCount();
        } else if (sdkVersion > Build.VERSION_CODES.N_MR1) {
        	phoneCount = mgr.getPhoneCount();
        } else {
        	phoneCount = SimDetails.invokeIntMethod(mgr.getClass(), "getPhoneCount", mgr);
            if (phoneCount == -1) {
    	        phoneCount = SimDetails.invokeIntMethod(mgr.getClass(), "getSimCount", mgr);
            }
        }
        // A remaining -1 becomes the unknown marker, so refreshSimInfo then takes its single-SIM
        // branch.
        if (phoneCount == -1) {
            phoneCount = -32768;
        }
    }
    
    public final void formatSimList (final List<SimDetails> simlist) {
    // Each entry becomes one row from NetworkUtils.formatRow; commas in the display name and
    // serial number become underscores, which keeps commas in free text out of the comma-joined
    // summary.
    final StringBuilder result = new StringBuilder();
    result.append("[");
    for (final SimDetails sim : simlist) {
    	result.append(
            NetworkUtils.formatRow(
                    sim.getLabel(),
                    sim.operatorName,
                    sim.operatorCode,
                    sim.networkType,
                    sim.carrierId,
                    sim.subscriptionId,
                    sim.label,
                    sim.simState,
                    sim.displayName.replaceAll(",", "_"),
                    sim.serialNumber.replaceAll(",", "_"),
                    sim.rank));
        }
        result.append("]");
        // Rows are appended back to back, so a comma is inserted wherever one row's closing
        // bracket meets the next row's opening bracket.
        simSummary = result.toString().replaceAll("]\\[", "],[");
    }

    public final void loadSimProperties() {
        // All three phone indexes start at -1, and the valid count is fixed at 2 for this path.
        voicePhoneId = -1;
        smsPhoneId = voicePhoneId;
        dataPhoneId = voicePhoneId;
        validSimCount = 2;
		final boolean useHandset = PhoneProperties.isMultiOperatorSupported();
        final int[] slotTypes = PhoneProperties.getSimSlotInfo(useHandset);
        Class<SubscriptionManager> subscriptionManager8x = null;
        // The reflection class is looked up only on API 21 exactly. On API 20 and below it stays
        // null, so loadDefaultIds falls back to the data-preference property.
        if (sdkVersion == android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                subscriptionManager8x = (Class<SubscriptionManager>) Class.forName("android.telephony.SubscriptionManager");
            } catch (final Exception e) {
                // Do nothing
            }
        }
        // This path runs only at API 21 and below, so loadDefaultIds touches only the phone
        // indexes, never the subscription ids.
        loadDefaultIds(subscriptionManager8x, null);
        final String[] simOps = PhoneProperties.getSimOperatorInfo(useHandset, slotTypes);
        // Despite their names these hold operator display names for slots 0 and 1, defaulting to
        // -32768 when none is found.
        String operator_numeric0 = "-32768", operator_numeric1 = "-32768";
        try {
            final String operator_Alpha0 = PhoneProperties.getSystemProperty("gsm.sim.operator.alpha");
            if (useHandset) {
                // A combined value is split per slot: "A,B" gives "A" and "B". For "A," split
                // drops the trailing empty part, leaving one piece, and the last character is cut
                // to give "A". For "," split returns no parts, so slot 0 gets -32768.
                if (operator_Alpha0.contains(",")) {
                    final String[] displayNames = operator_Alpha0.split(",");
                    if (displayNames.length == 2) {
                        operator_numeric0 = displayNames[0];
                        operator_numeric1 = displayNames[1];
                    } else if (displayNames.length == 1) {
                        operator_numeric0 = operator_Alpha0.substring(0, operator_Alpha0.length() - 1);
                    } else {
                        operator_numeric0 = "-32768";
                    }
                } else {
                    // A single name belongs to the slot whose type differs from 1
                    if (slotTypes[0] == 1 && slotTypes[1] != 1) {
                        operator_numeric1 = operator_Alpha0;
                    } else if (slotTypes[0] != 1 && slotTypes[1] == 1) {
                        operator_numeric0 = operator_Alpha0;
                    }
                }
            } else {
                // Without handset mode, slot 1's name comes from the same property key with a "2"
                // suffix.
                operator_numeric0 = operator_Alpha0;
                operator_numeric1 = PhoneProperties.getSystemProperty("gsm.sim.operator.alpha" + String.valueOf(2));
            }
            // Empty names are replaced by -32768 so no empty value reaches a SimDetails entry.
            if (operator_numeric0.equals("")) {
                operator_numeric0 = "-32768";
            }
            if (operator_numeric1.equals("")) {
            	operator_numeric1 = "-32768";
            }
        } catch (final Exception e) {
            Logging.logToSink(LogLevel.INFO.level, "TUPhoneProperty", "Exception in get properties #2", e);
        }
        final String[] sim_Alpha = new String[] { operator_numeric0, operator_numeric1 };
        final List<SimDetails> simList = new ArrayList<SimDetails>();
        // Both entries take their operator name and code from simOps and are scored by slot index,
        // because id -16384 and subscription ids of -1 are passed.
        simList.add(new SimDetails(
                sim_Alpha[0],
                simOps[0],
                simOps[1],
                0,
                slotTypes[0],
                slotScore(0, -16384, dataPhoneId, voicePhoneId, smsPhoneId, -1, -1, -1)));
        simList.add(
            new SimDetails(
                sim_Alpha[1],
                simOps[2],
                simOps[3],
                1,
                slotTypes[1],
                slotScore(1, -16384, dataPhoneId, voicePhoneId, smsPhoneId, -1, -1, -1)));
        if (validSimCount == 0) {
            if (dataPhoneId == Integer.MAX_VALUE) {
                dataPhoneId = 0;
            }
        }
        // currentSim becomes the entry whose slot equals dataPhoneId; with no match, such as the
        // -1 set above, it keeps its previous value.
        for (final SimDetails sim : simList) {
            if (sim.slotIndex == dataPhoneId) {
                currentSim = sim;
            }
        }
        formatSimList(simList);
    }
}
