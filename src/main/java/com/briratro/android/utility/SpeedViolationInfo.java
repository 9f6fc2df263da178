/*
 * Decides once, at construction, whether a vehicle speed exceeds an INRIX road speed, and keeps
 * the result for the three getters. All speeds are multiplied by the user's km-to-mile factor and
 * rounded to whole numbers before comparing. A check runs only when gpsFix is 3: with inrixData 0
 * only the away speed is tested, and with inrixData 1 the away speed is used when positive and the
 * nearby speed otherwise. When no case applies, the getters return false, false and -1.
 */
package com.briratro.android.utility;

import android.content.Context;

import com.briratro.android.data.CDataManager;

public class SpeedViolationInfo
{
    private boolean isExceedInrixSpeed;
    private boolean isRoadSpeed;
    private float convertedInrixSpeed;

    public SpeedViolationInfo(final Context context,
                              int gpsFix, 
                              float vehicleSpeed, 
                              int inrixData, 
                              float inrixAwaySpeed, 
                              float inrixNearbySpeed) {
        CDataManager dm = CDataManager.getInstance(context);
        
        float km2MileFactor = dm.getUser().getKm2Mile();
        // convert a km/h value to a mph value
        
        float convertedVehicleSpeed = vehicleSpeed * km2MileFactor;
        float convertedInrixAwaySpeed = inrixAwaySpeed * km2MileFactor;
        float convertedInrixNearbySpeed = inrixNearbySpeed * km2MileFactor;
        
        // The threshold is zero, so each comparison below is a strict greater-than on the rounded
        // speeds.
        float convertedThresholdValue = 0 * km2MileFactor;

        // round everything to the nearest integer
        convertedVehicleSpeed = Math.round(convertedVehicleSpeed);
        convertedInrixAwaySpeed = Math.round(convertedInrixAwaySpeed);
        convertedInrixNearbySpeed = Math.round(convertedInrixNearbySpeed);
        convertedThresholdValue = Math.round(convertedThresholdValue);

        isExceedInrixSpeed = false;
        isRoadSpeed = false;
        // -1 means that no exceeded limit was found.
        convertedInrixSpeed = -1;


        if (gpsFix == 3)
        {
            if (inrixData == 0)
            {
                // Positivity is tested on the raw speed, so an away speed of 0 never flags; after
                // conversion, 70 against a limit of 65 flags, but 65 does not.
                if (inrixAwaySpeed > 0 && convertedVehicleSpeed > convertedInrixAwaySpeed + convertedThresholdValue)
                {
                    convertedInrixSpeed = convertedInrixAwaySpeed;
                    isExceedInrixSpeed = true;
                    isRoadSpeed = false;
                }
            }
            else if (inrixData == 1)
            {
                if (inrixAwaySpeed > 0)
                {

                    if (convertedVehicleSpeed > convertedInrixAwaySpeed + convertedThresholdValue)
                    {
                        convertedInrixSpeed = convertedInrixAwaySpeed;
                        isExceedInrixSpeed = true;
                        isRoadSpeed = false;
                    }
                }
                else
                {
                    if (inrixNearbySpeed > 0 && convertedVehicleSpeed > convertedInrixNearbySpeed + convertedThresholdValue)
                    {
                        convertedInrixSpeed = convertedInrixNearbySpeed;
                        isExceedInrixSpeed = true;
                        // isRoadSpeed is true only in this nearby-speed case.
                        isRoadSpeed = true;
                    }
                }
            }
        }
    }

    public boolean isExceedInrixSpeed()
    {
        return isExceedInrixSpeed;
    }

    public boolean isRoadSpeed()
    {
        return isRoadSpeed;
    }

    public float getConvertedInrixSpeed()
    {
        return convertedInrixSpeed;
    }
}
