package net.jalnero.junos.pulse.android.mdm.wifi;

public class NetworkConfig {
	public String name;
	/**
	 * Stored hash value returned by hashCode(); it is set from outside, not computed from the
	 * fields.
	 */
	public int hashCode;

	public WifiConfigurationEx config;

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Two configs are equal only when both the stored hash and the priority match. Both must have
	 * a non-null config, otherwise this throws.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NetworkConfig) {
			NetworkConfig n = (NetworkConfig) o;
			return ((n.hashCode() == this.hashCode()) &&
					(n.config.priority == this.config.priority));
		}
		return false;
	}
	
}
