/*
 * Plain JUnit test of how groupMatches gathers listed zip files into flash sets, using matches
 * that carry only a title and a URL.
 */
package com.milezo.sdxandroid.mercedes.software;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class EcuSoftwareFlashSetGrouperTest {

    @Test
    public void dualPartZipHalvesShareOneSetPerPartsKindAndSession() {
        // Four zips. Two share both part numbers, session 03 and kind SMR, so they form one set;
        // the 04 session and the CFF kind each stand alone, giving three sets.
        ArrayList<EcuSoftwareFlashSet> sets = EcuSoftwareFlashSetGrouper.groupMatches(new ArrayList<>(Arrays.asList(
                zip("123456_00B_654321_00A_03-SMR-b.zip"),
                zip("123456_001_654321_002_03-SMR-a.zip"),
                zip("123456_001_654321_002_04-SMR-c.zip"),
                zip("123456_001_654321_002_03-CFF-d.zip"))));
        assertEquals(3, sets.size());
        EcuSoftwareFlashSet pair = null;
        for (EcuSoftwareFlashSet set : sets) {
            if (set.bundleId.equals("zip:123456:654321:SMR:03")) pair = set;
        }
        // Slot 1 before slot 2 (B), both containers to flash.
        assertEquals("123456_001_654321_002_03-SMR-a.zip", pair.files.get(0).match.title);
        assertEquals("123456_00B_654321_00A_03-SMR-b.zip", pair.files.get(1).match.title);
        assertEquals(EcuSoftwareFileRole.CONTAINER, pair.files.get(1).role);
        // Both halves count as required files.
        assertEquals(2, pair.requiredFileCount());
    }

    private static EcuSoftwareMatch zip(String name) {
        // Only the title and the download URL are set, so grouping must work from the file name
        // alone.
        return new EcuSoftwareMatch(name, "", "", "", "http://127.0.0.1/files/" + name, -1L, "", "");
    }
}
