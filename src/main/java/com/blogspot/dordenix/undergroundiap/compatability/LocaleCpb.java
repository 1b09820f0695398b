/*
 * Answers feature and region questions about the current city by testing the id from
 * app.getCity().getId().getId(), either exactly or by its quotient by 100 as a country group.
 * Grouped checks such as the language, big-map and station-matching ones are built by OR-ing or
 * AND-ing the single-city and group tests, so changing one id test also changes every check built
 * on it. A few checks take a raw station, line or city id instead of the App. Two checks read
 * stored preferences through Prefs. filterPoi swaps matched landmark text for a fixed replacement
 * on the Moscow and Piter maps.
 */
package com.blogspot.dordenix.undergroundiap.compatability;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.commons.Prefs;
import com.blogspot.dordenix.undergroundiap.enums.AppPreference;

/**
 * City checks by city id; id / 100 identifies the country group.
 */
public final class LocaleCpb {

    private LocaleCpb() {
    }

    public static boolean isSweden(final App app) {
        return app.getCity().getId().getId() == 311L;
    }

    public static boolean isDelhi(final App app) {
        return app.getCity().getId().getId() == 312L;
    }

    public static boolean isKualaLumpur(final App app) {
        return app.getCity().getId().getId() == 313L;
    }

    public static boolean isDubai(final App app) {
        return app.getCity().getId().getId() == 314L;
    }

    public static boolean isWien(final App app) {
        return app.getCity().getId().getId() == 315L;
    }

    /**
     * Java long division truncates toward zero, so every id from -801 to -899 gives -8 (for
     * example, -802 / 100 == -8). Ids from -99 to 99 give 0 and match no group.
     */
    public static boolean isChina(final App app) {
        return app.getCity().getId().getId() / 100 == -8L;
    }

    public static boolean isItaly(final App app) {
        return app.getCity().getId().getId() / 100 == -9L;
    }

    /**
     * Beijing, Shanghai and Guangzhou are exact ids inside the -8 group that isChina also covers,
     * so any of them makes both checks true.
     */
    public static boolean isBeijing(final App app) {
        return app.getCity().getId().getId() == -802;
    }

    public static boolean isRome(final App app) {
        return app.getCity().getId().getId() == -901;
    }

    public static boolean isMilan(final App app) {
        return app.getCity().getId().getId() == -902;
    }

    public static boolean isShanghai(final App app) {
        return app.getCity().getId().getId() == -803;
    }

    public static boolean isGuangzhou(final App app) {
        return app.getCity().getId().getId() == -804;
    }

    public static boolean isRussia(final App app) {
        // Ids 101 to 199 give 1, so this covers Moscow, Piter and the other Russian ids below,
        // including 110 and 111.
        return app.getCity().getId().getId() / 100 == 1L;
    }

    public static boolean isAthens(final App app) {
        return app.getCity().getId().getId() / 100 == -7L;
    }

    /**
     * This is an exact id inside the 6 group, so isSpain is also true for it.
     */
    public static boolean isSeville(final App app) {
        return app.getCity().getId().getId() == 604L;
    }

    public static boolean isSeoul(final App app) {
        return app.getCity().getId().getId() / 100 == -6L;
    }

    public static boolean isBelorussia(final App app) {
        return app.getCity().getId().getId() / 100 == 3L;
    }

    public static boolean isUkraine(final App app) {
        return app.getCity().getId().getId() / 100 == 2L;
    }

    public static boolean isJapan(final App app) {
        return app.getCity().getId().getId() / 100 == -5L;
    }

    public static boolean isPrague(final App app) {
        return app.getCity().getId().getId() / 100 == -4L;
    }

    public static boolean isBrazil(final App app) {
        return app.getCity().getId().getId() / 100 == -3L;
    }

    public static boolean isMexico(final App app) {
        return app.getCity().getId().getId() / 100 == -2L;
    }

    public static boolean isGermany(final App app) {
        return app.getCity().getId().getId() / 100 == -1L;
    }

    public static boolean isFrance(final App app) {
        return app.getCity().getId().getId() / 100 == 8L;
    }

    public static boolean isUsa(final App app) {
        return app.getCity().getId().getId() / 100 == 4L;
    }

    public static boolean isUk(final App app) {
        return app.getCity().getId().getId() / 100 == 5L;
    }

    public static boolean isSpain(final App app) {
        return app.getCity().getId().getId() / 100 == 6L;
    }

    public static boolean isSingapore(final App app) {
        return app.getCity().getId().getId() / 100 == 9L;
    }

    public static boolean isMilesInsteadMetres(final App app) {
        // This ignores the city and returns only the stored preference value.
        return Prefs.readBoolean("set_english_units", app.getApplicationContext());
    }

    public static boolean isLondon(final App app) {
        // Both 501 and 502 count as London. 502 is also the one that isLondonNRMap picks out.
        return app.getCity().getId().getId() == 501L ||
                app.getCity().getId().getId() == 502L;
    }

    public static boolean isLondonNRMap(final App app) {
        return app.getCity().getId().getId() == 502L;
    }

    public static boolean isHongKong(final App app) {
        return app.getCity().getId().getId() == -801L;
    }

    public static boolean isMoscow(final App app) {
        return app.getCity().getId().getId() == 101L;
    }

    public static boolean isTokyo(final App app) {
        return app.getCity().getId().getId() == -501L;
    }

    public static boolean isOsaka(final App app) {
        return app.getCity().getId().getId() == -502L;
    }

    public static boolean isParis(final App app) {
        return app.getCity().getId().getId() == 801L;
    }

    public static boolean isMapOfMoscow(final App app) {
        // This is true for the exact ids 101, 110 and 111 only. Other ids in the Russia group,
        // such as 102, give false.
        return isMoscow(app) ||
                isMskLebedev(app) ||
                isMskPartizan(app);
    }

    public static boolean isValencia(final App app) {
        return app.getCity().getId().getId() == 603L;
    }

    public static boolean isNewYork(final App app) {
        return app.getCity().getId().getId() == 402L;
    }

    public static boolean isWashington(final App app) {
        return app.getCity().getId().getId() == 403L;
    }

    public static boolean isLosAngeles(final App app) {
        return app.getCity().getId().getId() == 401L;
    }

    public static boolean isMskLebedev(final App app) {
        return app.getCity().getId().getId() == 110L;
    }

    public static boolean isMskPartizan(final App app) {
        return app.getCity().getId().getId() == 111L;
    }

    public static boolean isBerlin(final App app) {
        return app.getCity().getId().getId() == -101L;
    }

    public static boolean isMunich(final App app) {
        return app.getCity().getId().getId() == -102L;
    }

    public static boolean isNuremberg(final App app) {
        return app.getCity().getId().getId() == -103L;
    }


    public static boolean isEnglishSpeakingMap(final App app) {
        // This mixes group tests with exact ids. It is true for every id in the USA, UK,
        // Singapore, Brazil, Prague, Athens, Seoul, China and Italy groups, but in the Japan group
        // only for Tokyo (-501) and Osaka (-502). Canada counts only through Toronto (701).
        return isUsa(app) ||
                isUk(app) ||
                isCanada(app) ||
                isSingapore(app) ||
                isBrazil(app) ||
                isPrague(app) ||
                isTokyo(app) ||
                isAthens(app) ||
                isSeoul(app) ||
                isOsaka(app) ||
                isChina(app) ||
                isItaly(app) ||
                isSweden(app) ||
                isDelhi(app) ||
                isKualaLumpur(app) ||
                isDubai(app);
    }

    public static boolean isCanada(final App app) {
        return isToronto(app);
    }

    public static boolean isSpanishSpeakingMap(final App app) {
        return isSpain(app) ||
                isMexico(app);
    }

    public static boolean isFranceSpeakingMap(final App app) {
        return isFrance(app);
    }

    public static boolean isGermanySpeakingMap(final App app) {
        // Wien is the exact id 315, which lies outside every group test here, so it has to be
        // listed on its own.
        return isGermany(app) ||
                isWien(app);
    }

    /**
     * London here includes both 501 and 502, while Seoul is the whole -6 group.
     */
    public static boolean isBigMap(final App app) {
        return isLondon(app) ||
                isNewYork(app) ||
                isParis(app) ||
                isBerlin(app) ||
                isMunich(app) ||
                isTokyo(app) ||
                isSeoul(app) ||
                isShanghai(app);
    }

    public static boolean isLondonNRStationId(final long stationId) {
        // The bound is exclusive: 5021500 gives false and 5021501 gives true. Because any larger
        // id also passes, this is a plain threshold rather than a range.
        return stationId > 5021500L;
    }

    public static boolean isLondonTubeOnlyStationId(final long stationId) {
        // Both bounds are exclusive in each band. For example, 5010101 gives true, and 5010100 or
        // 5011400 gives false.
        return (stationId < 5011400 && stationId > 5010100) ||
                (stationId < 5021400 && stationId > 5020100);
    }

    public static boolean isLondonTubeOnlyLine(final long lineId) {
        // This uses the same two bands as the station test, scaled down by 100. The valid ids are
        // 50101 to 50113 and 50201 to 50213.
        return (lineId < 50114 && lineId > 50100) ||
                (lineId < 50214 && lineId > 50200);
    }

    public static boolean hasLinesServiceStatuses(final App app) {
        return isLondon(app) ||
                isNewYork(app) ||
                isWashington(app);
    }


    public static boolean hasStationsBadInfo(final App app) {
        return isLondon(app) ||
                isWashington(app);
    }

    public static boolean isStationConstructedMap(final App app) {
        return false;
    }

    public static boolean isMadrid(final App app) {
        return app.getCity().getId().getId() == 601L;
    }

    public static boolean isToronto(final App app) {
        return app.getCity().getId().getId() == 701L;
    }

    public static boolean isEkb(final App app) {
        return app.getCity().getId().getId() == 103L;
    }

    public static boolean isKazan(final App app) {
        return app.getCity().getId().getId() == 104L;
    }

    public static boolean isNNov(final App app) {
        return app.getCity().getId().getId() == 105L;
    }

    public static boolean isNovosib(final App app) {
        return app.getCity().getId().getId() == 106L;
    }

    public static boolean isSamara(final App app) {
        return app.getCity().getId().getId() == 107L;
    }

    public static boolean isDnepropetrovsk(final App app) {
        return app.getCity().getId().getId() == 202L;
    }

    public static boolean isKharkov(final App app) {
        return app.getCity().getId().getId() == 203L;
    }

    public static boolean isMinsk(final App app) {
        return app.getCity().getId().getId() == 301L;
    }

    public static boolean isKiev(final App app) {
        return app.getCity().getId().getId() == 201L;
    }

    public static boolean isPiter(final App app) {
        return app.getCity().getId().getId() == 102L;
    }

    /**
     * Replaces known landmark names with a nearby metro station or address.
     */
    public static String filterPoi(final String poi, final App app) {
        if (poi == null) {
            return null;
        } else if (isMapOfMoscow(app)) {
            final String[] poiToReplace = {
                    "европейский",
                    "мавзолей",
                    "колокол",
                    "пушка",
                    "покровский",
                    "лужники",
                    "киноцентр на красной пресне"};
            // This array must stay index-aligned with poiToReplace and have the same length,
            // because a match at index i returns replacedTo[i]. Two fragments can share one
            // replacement.
            final String[] replacedTo = {
                    "Метро Киевская",
                    "Метро Охотный Ряд",
                    "Метро Александровский Сад",
                    "Метро Александровский Сад",
                    "Метро Охотный Ряд",
                    "Метро Спортивная",
                    "Метро Краснопресненская"};
            int i = 0;
            for (final String poiRep : poiToReplace) {
                // toLowerCase() uses the default locale, and contains() matches substrings. So any
                // poi that includes a fragment anywhere, in any case, is replaced whole by the
                // mapped text.
                if (poi.toLowerCase().contains(poiRep)) {
                    return replacedTo[i];
                }
                // i tracks the position of the for-each loop so the matching entry in replacedTo
                // can be found.
                i++;
            }
            return poi;
        } else if (isPiter(app)) {
            final String[] poiToReplace = {
                    "аврора"};
            final String[] replacedTo = {
                    "Петроградская набережная, д.2"};
            int i = 0;
            for (final String poiRep : poiToReplace) {
                if (poi.toLowerCase().contains(poiRep)) {
                    return replacedTo[i];
                }
                i++;
            }
            return poi;
        } else {
            return poi;
        }
    }

    /**
     * This takes a raw city id rather than an App. Every negative id gives true, together with the
     * listed exact positive ids. For example, -301 gives true by the last clause, and 401 gives
     * false.
     */
    public static boolean isNewParser(final long cityId) {
        return cityId == 315L ||
                cityId == 314L ||
                cityId == 313L ||
                cityId == 312L ||
                cityId == 311L ||
                cityId == 402L ||
                cityId == 604L ||
                cityId < 0L;
    }

    public static boolean hasWiFiNav(final App app) {
        // This is the exact negation of isMapOfMoscow, so it is false only for ids 101, 110 and
        // 111.
        return !isMapOfMoscow(app);
    }

    public static boolean isLongTimeMap(final App app) {
        // This is true for the exact id 401 and for the whole Brazil (-3) and Seoul (-6) groups.
        return isLosAngeles(app) || isBrazil(app) || isSeoul(app);
    }

    public static boolean isTimeSelect(final App app) {
        // This returns the opposite of the stored DISABLE_ROUTE_TIME_SELECTION value, as read by
        // Prefs.readBooleanOrTrue.
        return !Prefs.readBooleanOrTrue(AppPreference.DISABLE_ROUTE_TIME_SELECTION, app.getApplicationContext());
    }

    public static boolean isGoodMatchedStations(final App app) {
        // This is true unless one of the listed checks matches. Only Rome (-901) is excluded, so
        // Milan (-902) still gives true. China, Athens and Seoul exclude their whole groups.
        return !isNewYork(app) &&
                !isParis(app) &&
                !isSingapore(app) &&
                !isTokyo(app) &&
                !isAthens(app) &&
                !isSeoul(app) &&
                !isOsaka(app) &&
                !isChina(app) &&
                !isRome(app) &&
                !isSweden(app) &&
                !isDelhi(app) &&
                !isKualaLumpur(app) &&
                !isDubai(app);
    }

    public static boolean hasSchemesOfStations(final App app) {
        // Station schemes are offered on the same three ids that isMapOfMoscow accepts.
        return isMapOfMoscow(app);
    }
}
