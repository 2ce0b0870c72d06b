/*
 * Writes a list of profiles as a JSON array that VpnProfileDeserializer can read back. Each
 * element wraps the serialized profile under profileDataKey and records under
 * smartConnectionSetKey whether it was a SmartConnectionSetVpnProfile, so the subclass survives
 * the round trip.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.VpnProfile;

public class VpnProfileSerializer implements JsonSerializer<List<VpnProfile>>{
	
	public static String smartConnectionSetKey = "isSmartConnectionSetProfile";
	public static String profileDataKey = "profileData";

	@Override
	public JsonElement serialize(final List<VpnProfile> profiles, final Type typeOfSrc, final JsonSerializationContext context) {
		final JsonArray jsonArray = new JsonArray();
		 for(VpnProfile profile : profiles){
			 final JsonObject profileSrc = new JsonObject();
			 profileSrc.add(profileDataKey, context.serialize(profile));
			 // The deserializer reads this flag to choose the class, so both key names must stay
			 // the same on both sides.
			 profileSrc.addProperty(smartConnectionSetKey, profile instanceof SmartConnectionSetVpnProfile);
			 jsonArray.add(profileSrc);
		 }
		 return jsonArray;
	}
	
}
