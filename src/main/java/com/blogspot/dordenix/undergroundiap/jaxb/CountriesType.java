package com.blogspot.dordenix.undergroundiap.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a data document: the catalogue, or one country with one city.
 */
public class CountriesType {

    /** Countries. */
    private final List<CountryType> country = new ArrayList<CountryType>();

    /** @return countries (live list) */
    public List<CountryType> getCountry() {
        // Returns the list itself; callers add countries to it directly.
        return country;
    }
}
