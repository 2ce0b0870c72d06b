package com.obsaren.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.net.InetAddress;

import javax.annotation.Nonnull;

/**
 * Object for representing hints in requests, in particular location
 */
public class RequestHint implements Comparable<RequestHint>
{
  /**
   * Every field is non-null; a missing value is held as Optional.absent(), so the getters never
   * return null.
   */
  private final Optional<Integer> latitude;
  private final Optional<Integer> longitude;
  private final Optional<Float> altitude;
  private final Optional<InetAddress> address;
  private final Optional<String> userAgent;

  /**
   * Constructor.  {@code null} elements are permitted, in which case they will be mapped to {@code Optional.absent()}.
   *
   * @param latitude the latitude (in micro-degrees) in this request hint
   * @param longitude the longitude (in micro-degrees) in this request hint
   * @param altitude the altitude (in metres) in this request hint
   * @param address the IP address in this request hint
   * @param userAgent the userAgent in this request hint
   */
  @JsonCreator
  public RequestHint(@JsonProperty("latitude") final Integer latitude,
                     @JsonProperty("longitude") final Integer longitude,
                     @JsonProperty("altitude") final Float altitude,
                     @JsonProperty("address") final InetAddress address,
                     @JsonProperty("useragent") final String userAgent)
  {
    this.latitude = Optional.fromNullable(latitude);
    this.longitude = Optional.fromNullable(longitude);
    this.altitude = Optional.fromNullable(altitude);
    this.address = Optional.fromNullable(address);
    this.userAgent = Optional.fromNullable(userAgent);
  }

  /**
   * Obtain the latitude from this request hint
   *
   * @return the latitude (in micro-degrees)
   */
  public Optional<Integer> getLatitude()
  {
    return latitude;
  }

  /**
   * Obtain the longitude from this request hint
   *
   * @return the longitude (in micro-degrees)
   */
  public Optional<Integer> getLongitude()
  {
    return longitude;
  }

  /**
   * Obtain the altitude from this request hint
   *
   * @return the altitude (in metres)
   */
  public Optional<Float> getAltitude()
  {
    return altitude;
  }

  /**
   * Obtain the address from this request hint
   *
   * @return the address
   */
  public Optional<InetAddress> getAddress()
  {
    return address;
  }

  /**
   * Obtain the user agent from this request hint
   *
   * @return the user agent
   */
  public Optional<String> getUserAgent()
  {
    return userAgent;
  }

  @Override
  public String toString()
  {
    // Absent fields are left out of the output rather than printed as null.
    return Objects.toStringHelper(this)
            .add("latitude", latitude.orNull())
            .add("longitude", longitude.orNull())
            .add("altitude", altitude.orNull())
            .add("address", address.orNull())
            .add("userAgent", userAgent.orNull())
            .omitNullValues()
            .toString();
  }

  @Override
  public boolean equals(final Object obj)
  {
    // Equality follows compareTo, so two hints are equal exactly when every field compares as
    // zero.
    return (!(obj instanceof RequestHint)) ? false : this.compareTo((RequestHint) obj) == 0;
  }

  @Override
  public int compareTo(@Nonnull final RequestHint rh)
  {
    // Fields are compared in this order, and the first difference decides. An absent value sorts
    // before any present one. The address is compared through its string form, because InetAddress
    // is not Comparable.
    return ComparisonChain.start()
            .compare(latitude.orNull(), rh.latitude.orNull(), Ordering.natural().nullsFirst())
            .compare(longitude.orNull(), rh.longitude.orNull(), Ordering.natural().nullsFirst())
            .compare(altitude.orNull(), rh.altitude.orNull(), Ordering.natural().nullsFirst())
            .compare(address.toString(), rh.address.toString(), Ordering.natural().nullsFirst())
            .compare(userAgent.orNull(), rh.userAgent.orNull(), Ordering.natural().nullsFirst())
            .result();
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(latitude, longitude, altitude, address, userAgent);
  }

  /**
   * Obtain a builder for a request hint to build from scratch
   * @return a builder for a request hint
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Obtain a builder for a request hint to build from an existing request hint
   * @return a builder for a request hint
   */
  public static Builder builder(final RequestHint rh)
  {
    return new Builder(rh);
  }

  /**
   * The builder for the request hint object
   */
  public static class Builder
  {
    private Integer latitude;
    private Integer longitude;
    private Float altitude;
    private InetAddress address;
    private String userAgent;

    public Builder()
    {
    }

    /**
     * Copies an existing hint so single fields can be changed before build(). Absent fields become
     * null here and absent again when built.
     */
    public Builder(final RequestHint rh)
    {
      latitude = rh.latitude.orNull();
      longitude = rh.longitude.orNull();
      altitude = rh.altitude.orNull();
      address = rh.address.orNull();
      userAgent = rh.userAgent.orNull();
    }

    /**
     * The value is taken as already in micro-degrees; null clears it.
     */
    public Builder latitude(final Integer latitude)
    {
      this.latitude = latitude;
      return this;
    }

    /**
     * Converts degrees to micro-degrees, truncating toward zero. A float holds only about seven
     * significant digits, so the result can differ in the last places from the double overload.
     */
    public Builder latitude(float latitude)
    {
      this.latitude = (int) (latitude * 1000000);
      return this;
    }

    /**
     * Converts degrees to micro-degrees, truncating toward zero: 51.5 gives 51500000, and
     * -0.1234567 gives -123456.
     */
    public Builder latitude(double latitude)
    {
      this.latitude = (int) (latitude * 1000000);
      return this;
    }

    public Builder longitude(final Integer longitude)
    {
      this.longitude = longitude;
      return this;
    }

    public Builder longitude(float longitude)
    {
      this.longitude = (int) (longitude * 1000000);
      return this;
    }

    public Builder longitude(double longitude)
    {
      this.longitude = (int) (longitude * 1000000);
      return this;
    }

    /**
     * Takes a primitive, so this method cannot set altitude back to absent.
     */
    public Builder altitude(final float altitude)
    {
      this.altitude = altitude;
      return this;
    }

    public Builder address(final InetAddress address)
    {
      this.address = address;
      return this;
    }

    public Builder userAgent(final String userAgent)
    {
      this.userAgent = userAgent;
      return this;
    }

    /**
     * Null fields become absent in the built hint.
     */
    public RequestHint build()
    {
      return new RequestHint(latitude, longitude, altitude, address, userAgent);
    }
  }
}
