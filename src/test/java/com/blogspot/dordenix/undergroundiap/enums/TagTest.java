package com.blogspot.dordenix.undergroundiap.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.blogspot.dordenix.undergroundiap.exception.VersionTooOldException;

import org.junit.Test;

/**
 * The data format rule behind the start's "old version" message.
 */
public class TagTest {

    @Test
    public void unknownElementMeansTheDataIsNewerThanTheApp() throws Exception {
        assertEquals(Tag.SUBWAY_24, Tag.fromValue("subway_24"));
        try {
            Tag.fromValue("underground-2030");
            fail("an element this version does not know must be refused");
        } catch (VersionTooOldException expected) {
            // the start shows "old version" for this
        }
    }
}
