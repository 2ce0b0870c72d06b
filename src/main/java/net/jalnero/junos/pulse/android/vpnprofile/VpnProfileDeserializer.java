/*
 * Turns a JSON array written by VpnProfileSerializer back into a list of profiles. Each element is
 * an object with a profile payload and a boolean flag. The flag picks whether the payload is read
 * as a SmartConnectionSetVpnProfile or as a plain VpnProfile, and the surrounding Gson context
 * does the field-level mapping.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.VpnProfile;

public class VpnProfileDeserializer implements JsonDeserializer<List<VpnProfile>> 
{

	@Override
	public List<VpnProfile> deserialize(final JsonElement json, final Type typeofT, final JsonDeserializationContext context)
			 {
		List<VpnProfile> profiles = new ArrayList<VpnProfile>();
		// Any input that is not an array, including JSON null, gives an empty list rather than an
		// exception.
		if (!(json instanceof JsonArray)) {
			return profiles;
		}

		final JsonArray jsonArray = json.getAsJsonArray();
		if (jsonArray == null || jsonArray.size() == 0) {
			return profiles;
		}
		
		for(int i =0; i < jsonArray.size(); i++){
			// Gson's getAsJsonObject throws if an element is not an object, so one malformed
			// element fails the whole list.
			final JsonObject profileObj = jsonArray.get(i).getAsJsonObject();
			if(profileObj != null){
				profiles.add(deserializeProfile(context, profileObj));
			}
		}
		
		return profiles;
	}

	private VpnProfile deserializeProfile(final JsonDeserializationContext context,
			final JsonObject profileObject) {
		final JsonElement isSmartConnectionSetJsonElement = profileObject.get(VpnProfileSerializer.smartConnectionSetKey);
		// A missing flag is treated like false, so entries written without the flag come back as
		// plain VpnProfile.
		if(isSmartConnectionSetJsonElement != null && isSmartConnectionSetJsonElement.getAsBoolean()){
			return context.deserialize(profileObject.get(VpnProfileSerializer.profileDataKey), SmartConnectionSetVpnProfile.class);
		} else {
			return context.deserialize(profileObject.get(VpnProfileSerializer.profileDataKey), VpnProfile.class);
		}
	}
}
