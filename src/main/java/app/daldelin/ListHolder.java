package app.daldelin;

/**
 * Parameter type of CountryCidrFilter.CidrRangeSet's list constructor; callers pass null.
 */
public interface ListHolder {
}
