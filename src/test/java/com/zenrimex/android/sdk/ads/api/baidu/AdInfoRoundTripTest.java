/*
 * Encodes an AdInfo to bytes and parses it back, checking that set fields, nested messages and
 * enum values survive and that unset fields stay unset. The sample sets the id and every nested
 * message, mostly empty, plus a network message with two empty repeated stations. This exercises
 * both the presence flags and the encoding of empty sub-messages.
 */
package com.zenrimex.android.sdk.ads.api.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * AdInfo and its nested messages written to bytes with protobuf-java 2.3.0 lite and parsed back.
 */
public class AdInfoRoundTripTest {

    /**
     * Setting a nested field from an empty builder still marks it present, so the parsed copy must
     * report hasHeader and the like as true even though they carry no fields.
     */
    private static AdInfo sample() {
        return AdInfo.newBuilder()
                .setId("ad-42")
                .setHeader(AdHeader.newBuilder())
                .setClickAction(ClickAction.newBuilder())
                .setDevice(DeviceInfo.newBuilder())
                .setGeo(NetworkInfo2.newBuilder()
                        .setName("office")
                        .setNetworkType(NetworkInfo2.NetworkType.WIFI)
                        .setOperator(NetworkInfo2.OperatorType.OTHER_OPERATOR)
                        .addStations(ScanResult.newBuilder())
                        .addStations(ScanResult.newBuilder()))
                .setLanding(LandingPage.newBuilder())
                .setFormat(AdFormat.newBuilder())
                .build();
    }

    @Test
    public void adInfoSurvivesSerialiseAndParse() throws Exception {
        AdInfo original = sample();
        byte[] bytes = original.toByteArray();
        // The writer must emit exactly getSerializedSize bytes; a mismatch means the size
        // computation and the encoder disagree.
        assertEquals(original.getSerializedSize(), bytes.length);

        AdInfo parsed = AdInfo.newBuilder().mergeFrom(bytes).build();

        assertTrue(parsed.hasId());
        assertEquals("ad-42", parsed.getId());
        assertTrue(parsed.hasHeader());
        assertTrue(parsed.hasClickAction());
        assertTrue(parsed.hasDevice());
        assertTrue(parsed.hasLanding());
        assertTrue(parsed.hasFormat());
        // The sample never sets enabled, so it reads as absent with the false default.
        assertFalse(parsed.hasEnabled());
        assertFalse(parsed.getEnabled());

        assertTrue(parsed.hasGeo());
        NetworkInfo2 geo = parsed.getGeo();
        assertEquals("office", geo.getName());
        assertSame(NetworkInfo2.NetworkType.WIFI, geo.getNetworkType());
        assertSame(NetworkInfo2.OperatorType.OTHER_OPERATOR, geo.getOperator());
        assertFalse(geo.hasDescription());
        // Each empty station still takes a tag and a zero length on the wire, so equal sizes show
        // that both stations came back.
        assertEquals(original.getGeo().getSerializedSize(), geo.getSerializedSize());

        // Same fields give the same bytes.
        assertEquals(java.util.Arrays.toString(bytes), java.util.Arrays.toString(parsed.toByteArray()));
    }

    @Test
    public void unsetFieldsStayUnsetAndReadAsDefaults() throws Exception {
        // An explicitly set empty id is still written, so hasId is true after parsing, while the
        // never-set messages are not.
        AdInfo parsed = AdInfo.newBuilder()
                .mergeFrom(AdInfo.newBuilder().setId("").build().toByteArray()).build();

        assertTrue(parsed.hasId());
        assertEquals("", parsed.getId());
        assertFalse(parsed.hasGeo());
        // An unset message field returns the shared default instance, which assertSame checks by
        // identity.
        assertSame(NetworkInfo2.getDefaultInstance(), parsed.getGeo());
        assertSame(AdHeader.getDefaultInstance(), parsed.getHeader());
    }
}
