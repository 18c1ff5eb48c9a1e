/*
 * Turns a pair of integers, a family index from 1 to 8 and a profile or level code, into a
 * readable constant name. Both static methods have the same shape. An outer switch picks the
 * naming family by index, an inner switch matches the code exactly, and any miss falls back to a
 * fixed string. Neither method keeps state between calls, so results depend only on the two
 * arguments.
 */
package app.telemetry;

/**
 * Has only static members and no declared constructor, so its instances carry no data of their
 * own.
 */
public final class CodecProfileNames {

    /**
     * Returned by codecProfileName when nothing matches. It is a string, so callers must compare
     * it with equals rather than parse it. It has the same text as unknownLevel, so a stored value
     * alone does not show which method produced it.
     */
    public static final String unknownProfile = "-32768";

    /**
     * Returned by codecLevelName both for an index outside 1..8 and for a level code that the
     * chosen family does not list.
     */
    public static final String unknownLevel = "-32768";

    /**
     * Matching is exact, not bitwise. Most families use single-bit codes, so a combined mask such
     * as 3 under index 1 (1 | 2) matches no case and yields unknownProfile rather than two names.
     * Every path returns a literal or the sentinel, so the result is never null.
     */
    public static String codecProfileName(int mimeTypeIndex, int profile) {
        // Indexes 1 through 8 each select one family. Any other value, including 0 and negatives,
        // goes to default without looking at profile.
        switch (mimeTypeIndex) {
            // Index 1 maps the single bits 1 through 64, then the larger bits 0x10000 and 0x80000
            // for the constrained variants. Codes between 128 and 0xFFFF are unmapped.
            case 1:
                switch (profile) {
                    case 1:
                        return "AVCProfileBaseline";
                    case 2:
                        return "AVCProfileMain";
                    case 4:
                        return "AVCProfileExtended";
                    case 8:
                        return "AVCProfileHigh";
                    case 16:
                        return "AVCProfileHigh10";
                    case 32:
                        return "AVCProfileHigh422";
                    case 64:
                        return "AVCProfileHigh444";
                    case 0x10000:
                        return "AVCProfileConstrainedBaseline";
                    case 0x80000:
                        return "AVCProfileConstrainedHigh";
                }
                // This break is reached only when the inner switch found no match. Control then
                // drops to the final return, which gives the same result as the default branch.
                break;
            // Index 2 maps the nine single bits 1 through 256. For example, 512 falls through to
            // unknownProfile.
            case 2:
                switch (profile) {
                    case 1:
                        return "H263ProfileBaseline";
                    case 2:
                        return "H263ProfileH320Coding";
                    case 4:
                        return "H263ProfileBackwardCompatible";
                    case 8:
                        return "H263ProfileISWV2";
                    case 16:
                        return "H263ProfileISWV3";
                    case 32:
                        return "H263ProfileHighCompression";
                    case 64:
                        return "H263ProfileInternet";
                    case 128:
                        return "H263ProfileInterlace";
                    case 256:
                        return "H263ProfileHighLatency";
                }
                break;
            // Index 3 covers sixteen consecutive bits, 1 through 32768. For example, 4096 is bit
            // 12 and returns MPEG4ProfileAdvancedCoding.
            case 3:
                switch (profile) {
                    case 1:
                        return "MPEG4ProfileSimple";
                    case 2:
                        return "MPEG4ProfileSimpleScalable";
                    case 4:
                        return "MPEG4ProfileCore";
                    case 8:
                        return "MPEG4ProfileMain";
                    case 16:
                        return "MPEG4ProfileNbit";
                    case 32:
                        return "MPEG4ProfileScalableTexture";
                    case 64:
                        return "MPEG4ProfileSimpleFace";
                    case 128:
                        return "MPEG4ProfileSimpleFBA";
                    case 256:
                        return "MPEG4ProfileBasicAnimated";
                    case 512:
                        return "MPEG4ProfileHybrid";
                    case 1024:
                        return "MPEG4ProfileAdvancedRealTime";
                    case 2048:
                        return "MPEG4ProfileCoreScalable";
                    case 4096:
                        return "MPEG4ProfileAdvancedCoding";
                    case 8192:
                        return "MPEG4ProfileAdvancedCore";
                    case 16384:
                        return "MPEG4ProfileAdvancedScalable";
                    case 32768:
                        return "MPEG4ProfileAdvancedSimple";
                }
                break;
            // Index 4 knows only code 1. Every other value, including 0, gives unknownProfile.
            case 4:
                switch (profile) {
                    case 1:
                        return "VP8ProfileMain";
                }
                break;
            // Index 5 maps codes 1 to 8 for the four base names and 0x1000 and 0x2000 for the HDR
            // names. Values from 16 up to 0xFFF are unmapped.
            case 5:
                switch (profile) {
                    case 1:
                        return "VP9Profile0";
                    case 2:
                        return "VP9Profile1";
                    case 4:
                        return "VP9Profile2";
                    case 8:
                        return "VP9Profile3";
                    case 0x1000:
                        return "VP9Profile2HDR";
                    case 0x2000:
                        return "VP9Profile3HDR";
                }
                break;
            // Index 6 is numbered sequentially, 0 to 5, instead of by bits. Here 0 is a valid
            // code, and 3 is a single profile rather than 1 | 2.
            case 6:
                switch (profile) {
                    case 0:
                        return "MPEG2ProfileSimple";
                    case 1:
                        return "MPEG2ProfileMain";
                    case 2:
                        return "MPEG2Profile422";
                    case 3:
                        return "MPEG2ProfileSNR";
                    case 4:
                        return "MPEG2ProfileSpatial";
                    case 5:
                        return "MPEG2ProfileHigh";
                }
                break;
            // Index 7 maps 1, 2 and 4, then jumps to 0x1000 for the HDR10 name. Codes 8 through
            // 0xFFF are unmapped.
            case 7:
                switch (profile) {
                    case 1:
                        return "HEVCProfileMain";
                    case 2:
                        return "HEVCProfileMain10";
                    case 4:
                        return "HEVCProfileMainStill";
                    case 0x1000:
                        return "HEVCProfileMain10HDR10";
                }
                break;
            // Index 8 maps ten single bits, 1 through 512.
            case 8:
                switch (profile) {
                    case 1:
                        return "DolbyVisionProfileDvavPer";
                    case 2:
                        return "DolbyVisionProfileDvavPen";
                    case 4:
                        return "DolbyVisionProfileDvheDer";
                    case 8:
                        return "DolbyVisionProfileDvheDen";
                    case 16:
                        return "DolbyVisionProfileDvheDtr";
                    case 32:
                        return "DolbyVisionProfileDvheStn";
                    case 64:
                        return "DolbyVisionProfileDvheDth";
                    case 128:
                        return "DolbyVisionProfileDvheDtb";
                    case 256:
                        return "DolbyVisionProfileDvheSt";
                    case 512:
                        return "DolbyVisionProfileDvavSe";
                }
                break;
            // Any index outside 1..8 returns here directly, and profile is never examined.
            default:
                return unknownProfile;
        }
        // Reached after any inner miss. Together with default, this makes unknownProfile the only
        // failure result, so callers cannot tell an unknown index from an unknown code.
        return unknownProfile;
    }

    /**
     * Same lookup shape as codecProfileName, but over level codes. Matching is again on the whole
     * value, and the tables are wider, reaching bit 25 under index 7. An unknown index or code
     * yields unknownLevel, never null.
     */
    public static String codecLevelName(int mimeTypeIndex, int level) {
        switch (mimeTypeIndex) {
            // Index 1 maps seventeen single bits, 1 through 65536. The names ascend with the code,
            // so doubling a code steps to the next level name; for example, 256 is AVCLevel3 and
            // 512 is AVCLevel31.
            case 1:
                switch (level) {
                    case 1:
                        return "AVCLevel1";
                    case 2:
                        return "AVCLevel1b";
                    case 4:
                        return "AVCLevel11";
                    case 8:
                        return "AVCLevel12";
                    case 16:
                        return "AVCLevel13";
                    case 32:
                        return "AVCLevel2";
                    case 64:
                        return "AVCLevel21";
                    case 128:
                        return "AVCLevel22";
                    case 256:
                        return "AVCLevel3";
                    case 512:
                        return "AVCLevel31";
                    case 1024:
                        return "AVCLevel32";
                    case 2048:
                        return "AVCLevel4";
                    case 4096:
                        return "AVCLevel41";
                    case 8192:
                        return "AVCLevel42";
                    case 16384:
                        return "AVCLevel5";
                    case 32768:
                        return "AVCLevel51";
                    case 65536:
                        return "AVCLevel52";
                }
                break;
            // Index 2 maps the eight bits 1 through 128. A level of 256 or anything else gives
            // unknownLevel.
            case 2:
                switch (level) {
                    case 1:
                        return "H263Level10";
                    case 2:
                        return "H263Level20";
                    case 4:
                        return "H263Level30";
                    case 8:
                        return "H263Level40";
                    case 16:
                        return "H263Level45";
                    case 32:
                        return "H263Level50";
                    case 64:
                        return "H263Level60";
                    case 128:
                        return "H263Level70";
                }
                break;
            // Index 3 mostly uses single bits, but it also lists 24. Because the match is on the
            // whole value, 24 (which is 8 | 16) returns MPEG4Level3b, not the names for 8 or 16.
            case 3:
                switch (level) {
                    case 1:
                        return "MPEG4Level0";
                    case 2:
                        return "MPEG4Level0b";
                    case 4:
                        return "MPEG4Level1";
                    case 8:
                        return "MPEG4Level2";
                    case 16:
                        return "MPEG4Level3";
                    case 24:
                        return "MPEG4Level3b";
                    case 32:
                        return "MPEG4Level4";
                    case 64:
                        return "MPEG4Level4a";
                    case 128:
                        return "MPEG4Level5";
                    case 256:
                        return "MPEG4Level6";
                }
                break;
            // Index 4 maps the four bits 1, 2, 4 and 8.
            case 4:
                switch (level) {
                    case 1:
                        return "VP8Level_Version0";
                    case 2:
                        return "VP8Level_Version1";
                    case 4:
                        return "VP8Level_Version2";
                    case 8:
                        return "VP8Level_Version3";
                }
                break;
            // Index 5 maps fourteen consecutive bits, 1 through 8192. For example, 2048 is bit 11
            // and returns VP9Level6.
            case 5:
                switch (level) {
                    case 1:
                        return "VP9Level1";
                    case 2:
                        return "VP9Level11";
                    case 4:
                        return "VP9Level2";
                    case 8:
                        return "VP9Level21";
                    case 16:
                        return "VP9Level3";
                    case 32:
                        return "VP9Level31";
                    case 64:
                        return "VP9Level4";
                    case 128:
                        return "VP9Level41";
                    case 256:
                        return "VP9Level5";
                    case 512:
                        return "VP9Level51";
                    case 1024:
                        return "VP9Level52";
                    case 2048:
                        return "VP9Level6";
                    case 4096:
                        return "VP9Level61";
                    case 8192:
                        return "VP9Level62";
                }
                break;
            // As with profiles, index 6 levels are sequential, 0 to 4, so 0 returns MPEG2LevelLL
            // instead of the fallback.
            case 6:
                switch (level) {
                    case 0:
                        return "MPEG2LevelLL";
                    case 1:
                        return "MPEG2LevelML";
                    case 2:
                        return "MPEG2LevelH14";
                    case 3:
                        return "MPEG2LevelHL";
                    case 4:
                        return "MPEG2LevelHP";
                }
                break;
            // Index 7 alternates tiers. Even bit positions (1, 4, 16, ...) give MainTier names and
            // odd ones (2, 8, 32, ...) give HighTier, with each adjacent pair sharing a level
            // number. For example, 4096 (bit 12) is HEVCMainTierLevel41 and 8192 (bit 13) is
            // HEVCHighTierLevel41.
            case 7:
                switch (level) {
                    case 1:
                        return "HEVCMainTierLevel1";
                    case 2:
                        return "HEVCHighTierLevel1";
                    case 4:
                        return "HEVCMainTierLevel2";
                    case 8:
                        return "HEVCHighTierLevel2";
                    case 16:
                        return "HEVCMainTierLevel21";
                    case 32:
                        return "HEVCHighTierLevel21";
                    case 64:
                        return "HEVCMainTierLevel3";
                    case 128:
                        return "HEVCHighTierLevel3";
                    case 256:
                        return "HEVCMainTierLevel31";
                    case 512:
                        return "HEVCHighTierLevel31";
                    case 1024:
                        return "HEVCMainTierLevel4";
                    case 2048:
                        return "HEVCHighTierLevel4";
                    case 4096:
                        return "HEVCMainTierLevel41";
                    case 8192:
                        return "HEVCHighTierLevel41";
                    case 16384:
                        return "HEVCMainTierLevel5";
                    case 32768:
                        return "HEVCHighTierLevel5";
                    case 65536:
                        return "HEVCMainTierLevel51";
                    case 131072:
                        return "HEVCHighTierLevel51";
                    case 262144:
                        return "HEVCMainTierLevel52";
                    case 524288:
                        return "HEVCHighTierLevel52";
                    case 1048576:
                        return "HEVCMainTierLevel6";
                    case 2097152:
                        return "HEVCHighTierLevel6";
                    case 4194304:
                        return "HEVCMainTierLevel61";
                    case 8388608:
                        return "HEVCHighTierLevel61";
                    case 16777216:
                        return "HEVCMainTierLevel62";
                    case 33554432:
                        return "HEVCHighTierLevel62";
                }
                break;
            // Index 8 maps nine single bits, 1 through 256.
            case 8:
                switch (level) {
                    case 1:
                        return "DolbyVisionLevelHd24";
                    case 2:
                        return "DolbyVisionLevelHd30";
                    case 4:
                        return "DolbyVisionLevelFhd24";
                    case 8:
                        return "DolbyVisionLevelFhd30";
                    case 16:
                        return "DolbyVisionLevelFhd60";
                    case 32:
                        return "DolbyVisionLevelUhd24";
                    case 64:
                        return "DolbyVisionLevelUhd30";
                    case 128:
                        return "DolbyVisionLevelUhd48";
                    case 256:
                        return "DolbyVisionLevelUhd60";
                }
                break;
            // Any index outside 1..8 returns here without inspecting level.
            default:
                return unknownLevel;

        }
        // Reached after an inner miss, for example index 2 with level 256 or index 7 with level 0.
        return unknownLevel;
    }
}
