/*
 * Parses a JSON description of antenna RF settings into an ANTENNA_RF_CONFIG holding a stop
 * trigger, a transmit power index and an environment mode, and stores it in a map keyed by antenna
 * number. The input has two shapes. If "antennaStopCondition" is an array, every per-antenna value
 * is read at position antenna_no - 1, and the key is taken from the "antennas" array or falls back
 * to antenna_no. If it is a single object, all values are scalars and the key is 1. JSON errors
 * from the strict getters come back as an unchecked RuntimeException.
 */
package com.zebra.rfid.ZIOTC_SDK;

import com.zebra.rfid.api3.ANTENNA_RF_CONFIG;
import com.zebra.rfid.api3.ANTENNA_STOP_TRIGGER;
import com.zebra.rfid.api3.ANTENNA_STOP_TRIGGER_TYPE;
import com.zebra.rfid.api3.ENVIRONMENT_MODE;
import com.zebra.rfid.api3.GPITrigger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response_AntennaRFConfig extends ResponseMsg{
    /**
     * FromJson fills at most one entry: none when the input has no antennaStopCondition, otherwise
     * exactly one.
     */
    public HashMap<Short, ANTENNA_RF_CONFIG> mapAntennaRfConfig=new HashMap<Short, ANTENNA_RF_CONFIG>();


    /**
     * antenna_no is 1-based and is used only in the array form. The single-object form ignores it.
     */
    public static Response_AntennaRFConfig FromJson(JSONObject jsonObject, short antenna_no)
    {
        Response_AntennaRFConfig config = new Response_AntennaRFConfig();
        try {
            ANTENNA_RF_CONFIG  configData = new ANTENNA_RF_CONFIG();
            // The trigger is created before the switch so each case can fill in its fields. An
            // unrecognised type leaves it with the values of a new ANTENNA_STOP_TRIGGER.
            configData.antennaStopTrigger = new ANTENNA_STOP_TRIGGER();
            //read the trigger and its value
            String trigger="";
            // Without this key nothing is parsed and the map stays empty, even if transmitPower or
            // environment are present.
            if(jsonObject.has("antennaStopCondition"))
            {
                // optJSONArray returns null when the value is not an array, and that sends control
                // to the single-antenna branch below.
                JSONArray stopConditions = jsonObject.optJSONArray("antennaStopCondition");
                if (stopConditions != null) {
                    // Example: antenna_no 3 gives index 2, so the third element of
                    // antennaStopCondition, transmitPower and antennas is read.
                    int index = antenna_no - 1;
                    JSONObject stopCondition = stopConditions.optJSONObject(index);
                    // optString yields an empty string when "type" is missing, which matches no
                    // case below.
                    trigger = stopCondition.optString("type");
                    switch (trigger) {

                        case "DURATION":
                            configData.antennaStopTrigger.stopTriggerType = ANTENNA_STOP_TRIGGER_TYPE.ANTENNA_STOP_TRIGGER_TYPE_DURATION_MILLISECS;
                            // optInt falls back to 0 when "value" is missing or not numeric.
                            configData.antennaStopTrigger.stopTriggerValue = stopCondition.optInt("value");
                            break;
                        case "GPI": //value-class (GPITRIGGER)
                            configData.antennaStopTrigger.stopTriggerType = ANTENNA_STOP_TRIGGER_TYPE.GPI;
                            configData.antennaStopTrigger.gpiTrigger = new GPITrigger();
                            // getJSONObject is strict: a GPI condition whose "value" is not an
                            // object throws JSONException, which is rethrown below.
                            JSONObject gpiValue = stopCondition.getJSONObject("value");
                            // A signal other than HIGH or LOW leaves the GPITrigger's signal as
                            // constructed.
                            if (gpiValue.optString("signal").equals("HIGH")) {
                                configData.antennaStopTrigger.gpiTrigger.setGpi_signal(GPITrigger.GPI_SIGNAL.GPI_SIGNAL_HIGH);
                            }
                            if (gpiValue.optString("signal").equals("LOW")) {
                                configData.antennaStopTrigger.gpiTrigger.setGpi_signal(GPITrigger.GPI_SIGNAL.GPI_SIGNAL_LOW);
                            }
                            configData.antennaStopTrigger.gpiTrigger.setDebounceTime(gpiValue.optInt("debounceTime"));
                            configData.antennaStopTrigger.gpiTrigger.setPortNumber(gpiValue.optInt("port"));
                            break;
                        case "INVENTORY_COUNT": //value - integer
                            // INVENTORY_COUNT is stored as the N_ATTEMPTS trigger type, with the
                            // count as the trigger value.
                            configData.antennaStopTrigger.stopTriggerType = ANTENNA_STOP_TRIGGER_TYPE.ANTENNA_STOP_TRIGGER_TYPE_N_ATTEMPTS;
                            configData.antennaStopTrigger.stopTriggerValue = stopCondition.optInt("value");
                            break;
                        case "SINGLE_INVENTORY_LIMITED_DURATION":
                            configData.antennaStopTrigger.stopTriggerType = ANTENNA_STOP_TRIGGER_TYPE.SINGLE_INVENTORY_LIMITED_DURATION;
                            configData.antennaStopTrigger.stopTriggerValue = stopCondition.optInt("value");
                            break;
                    }
                    //tx power
                    if (jsonObject.has("transmitPower")) {
                        // Strict getters: a transmitPower array with no element at index, or a
                        // non-integer one, throws JSONException.
                        JSONArray transmitPowers = jsonObject.getJSONArray("transmitPower");
                        configData.transmitPowerIndex = transmitPowers.getInt(index);
                    }
                    //environment
                    if (jsonObject.has("environment")) {
                        String environment = jsonObject.getString("environment");
                        // An environment string matching none of these five leaves
                        // environment_mode as set by the new ANTENNA_RF_CONFIG.
                        if (environment.equals("LOW_INTERFERENCE")) {
                            configData.environment_mode = ENVIRONMENT_MODE.LOW_INTERFERENCE;
                        } else if (environment.equals("HIGH_INTERFERENCE")) {
                            configData.environment_mode = ENVIRONMENT_MODE.HIGH_INTERFERENCE;
                        } else if (environment.equals("VERY_HIGH_INTERFERENCE")) {
                            configData.environment_mode = ENVIRONMENT_MODE.VERY_HIGH_INTERFERENCE;
                        } else if (environment.equals("AUTO_DETECT")) {
                            configData.environment_mode = ENVIRONMENT_MODE.AUTO_DETECT;
                        } else if (environment.equals("DEMO")) {
                            configData.environment_mode = ENVIRONMENT_MODE.DEMO;
                        }
                    }
                    // save specific antenna payload config
                    if (jsonObject.has("antennas")) {
                        JSONArray antennas = jsonObject.getJSONArray("antennas");
                        // The stored key can differ from antenna_no. Example: antennas [2, 4] with
                        // antenna_no 2 reads index 1 and stores the config under key 4.
                        int antenna = antennas.getInt(index);
                        // The int is narrowed to short, so values outside the short range wrap.
                        config.mapAntennaRfConfig.put((short) antenna, configData);
                    } else {
                        // With no antennas array, the caller's antenna_no becomes the key.
                        config.mapAntennaRfConfig.put(antenna_no, configData);
                    }
                } else
                {
                    // get specific value of antenna stop condition from JSON in case only one antenna present
                    JSONObject stopCondition = jsonObject.optJSONObject("antennaStopCondition");
                    // Same type mapping as the array branch. An unknown or missing type leaves the
                    // trigger unset.
                    trigger = stopCondition.optString("type");
                    switch (trigger) {

                        case "DURATION":
                            configData.antennaStopTrigger.stopTriggerType = ANTENNA_STOP_TRIGGER_TYPE.ANTENNA_STOP_TRIGGER_TYPE_DURATION_MILLISECS;
                            configData.antennaStopTrigger.stopTriggerValue = stopCondition.optInt("value");
                            break;
                        case "GPI": //value-class
                            configData.antennaStopTrigger.stopTriggerType = ANTENNA_STOP_TRIGGER_TYPE.GPI;
                            configData.antennaStopTrigger.gpiTrigger = new GPITrigger();
                            // Strict read: a non-object "value" throws JSONException.
                            JSONObject gpiValue = stopCondition.getJSONObject("value");
                            if (gpiValue.optString("signal").equals("HIGH")) {
                                configData.antennaStopTrigger.gpiTrigger.setGpi_signal(GPITrigger.GPI_SIGNAL.GPI_SIGNAL_HIGH);
                            }
                            if (gpiValue.optString("signal").equals("LOW")) {
                                configData.antennaStopTrigger.gpiTrigger.setGpi_signal(GPITrigger.GPI_SIGNAL.GPI_SIGNAL_LOW);
                            }
                            configData.antennaStopTrigger.gpiTrigger.setDebounceTime(gpiValue.optInt("debounceTime"));
                            configData.antennaStopTrigger.gpiTrigger.setPortNumber(gpiValue.optInt("port"));
                            break;
                        case "INVENTORY_COUNT": //value - integer
                            configData.antennaStopTrigger.stopTriggerType = ANTENNA_STOP_TRIGGER_TYPE.ANTENNA_STOP_TRIGGER_TYPE_N_ATTEMPTS;
                            configData.antennaStopTrigger.stopTriggerValue = stopCondition.optInt("value");
                            break;
                        case "SINGLE_INVENTORY_LIMITED_DURATION":
                            configData.antennaStopTrigger.stopTriggerType = ANTENNA_STOP_TRIGGER_TYPE.SINGLE_INVENTORY_LIMITED_DURATION;
                            configData.antennaStopTrigger.stopTriggerValue = stopCondition.optInt("value");
                            break;
                    }

                    //tx power
                    if (jsonObject.has("transmitPower")) {
                        // In this form transmitPower is read as a single integer, not indexed from
                        // an array.
                        configData.transmitPowerIndex = jsonObject.getInt("transmitPower");
                    }
                    //environment
                    if (jsonObject.has("environment")) {
                        String environment = jsonObject.getString("environment");
                        if (environment.equals("LOW_INTERFERENCE")) {
                            configData.environment_mode = ENVIRONMENT_MODE.LOW_INTERFERENCE;
                        } else if (environment.equals("HIGH_INTERFERENCE")) {
                            configData.environment_mode = ENVIRONMENT_MODE.HIGH_INTERFERENCE;
                        } else if (environment.equals("VERY_HIGH_INTERFERENCE")) {
                            configData.environment_mode = ENVIRONMENT_MODE.VERY_HIGH_INTERFERENCE;
                        } else if (environment.equals("AUTO_DETECT")) {
                            configData.environment_mode = ENVIRONMENT_MODE.AUTO_DETECT;
                        } else if (environment.equals("DEMO")) {
                            configData.environment_mode = ENVIRONMENT_MODE.DEMO;
                        }
                    }
                    short antenna = 1; // single antenna config is stored as antenna 1
                    config.mapAntennaRfConfig.put(antenna, configData);
                }
            }
        } catch (JSONException e) {
            // JSONException is wrapped as an unchecked exception, so callers get no partial
            // result.
            throw new RuntimeException(e);
        }
        return config;
    }

    @Override
    public RESPONSE_TYPE getResponseType() {
        return RESPONSE_TYPE.SUPPORTEDREGIONS;
    }
}
