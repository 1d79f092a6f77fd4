/*
 * A preference dialog that, when confirmed, scans every entry in the preference manager's shared
 * preferences and overwrites each key beginning with FORMDATA- or ACCEPTED-CERT- with an empty
 * string.
 */
package app.ixbeFen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.Map;

public class ClearPasswordPreference extends DialogPreference
{
    public ClearPasswordPreference(Context context,AttributeSet attrs)
    {
        super(context,attrs);
    }
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // Cancelling the dialog leaves every stored entry untouched.
        if(positiveResult ==true)
        {
            SharedPreferences pref=getPreferenceManager().getSharedPreferences();
            Map<String,?> items=pref.getAll();
            for(Map.Entry<String,?> item:items.entrySet())
            {
                String key=item.getKey();
                if(key.startsWith("FORMDATA-") || key.startsWith("ACCEPTED-CERT-"))
                {
                    // Each match gets its own commit, and the value becomes an empty string rather
                    // than the key being removed, so getAll still lists the key afterwards.
                    pref.edit().putString(key,"").commit();
                }
            }
        }
    }
}
