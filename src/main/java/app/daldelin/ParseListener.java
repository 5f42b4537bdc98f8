package app.daldelin;

/**
 * Parameter type of CountryCidrFilter.CidrBlock's constructor; callers pass null.
 */
public interface ParseListener {
}
