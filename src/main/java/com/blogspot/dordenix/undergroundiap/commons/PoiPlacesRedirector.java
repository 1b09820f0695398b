/*
 * Opens Google Maps or Street View at a station's coordinates through ACTION_VIEW intents. A
 * point-of-interest menu is held as five parallel tables, one per language, each with a category
 * list and a two-level array of search labels. redirectCustom takes a group and child position
 * from that menu, picks the label of the app's map language and builds a geo: URI around the
 * clicked station kept by App. A non-null free-text query skips the tables and searches around a
 * station passed in instead. Each path returns true once an activity has been started, and false
 * when none is found or required station data is missing.
 */
package com.blogspot.dordenix.undergroundiap.commons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.blogspot.dordenix.undergroundiap.App;
import com.blogspot.dordenix.undergroundiap.compatability.LocaleCpb;
import com.blogspot.dordenix.undergroundiap.jaxb.StationType;

public final class PoiPlacesRedirector {
    /**
     * Private; only the static members are used.
     */
    private PoiPlacesRedirector() {
        super();
    }

    /**
     * Russian category labels. There are seven entries while POIS has six rows: label i names row
     * i of POIS. The last label, Другое.., has no row, so groupPosition 6 is out of range for
     * redirectCustom's table path.
     */
    public static final String[] CATEGOTIES = new String[] { "Спорт",
            "Развлечения", "Еда", "Магазины", "Туризм", "Google maps", "Другое.." };
    /**
     * Russian search labels indexed [group][child], with rows of 11, 7, 8, 14, 2 and 2 labels.
     * This table is also used when no other language matches. Its label alone is checked for blank
     * before any language is chosen.
     */
    public static final String[][] POIS = new String[][] {

                                                          {
                                                                  "Стадион",
                                                                  "Фитнес",
                                                                  "Бассейн",
                                                                  "Тренажерный зал",
                                                                  "Ледовый каток",
                                                                  "Теннис",
                                                                  "Футбол",
                                                                  "Баскетбол",
                                                                  "Хоккей",
                                                                  "Волейбол",
                                                                  "Спорт бар" },

                                                          {
                                                                  "Кинотеатр",
                                                                  "Парк",
                                                                  "Ночной клуб",
                                                                  "Салон красоты",
                                                                  "Боулинг",
                                                                  "Театр",
                                                                  "Музей" },

                                                          {
                                                                  "Ресторан",
                                                                  "Кафе",
                                                                  "McDonalds",
                                                                  "Суши",
                                                                  "Пиво",
                                                                  "Пицца",
                                                                  "Блины",
                                                                  "Фри-фло" },

                                                          {
                                                                  "Торговый центр",
                                                                  "Супермаркет",
                                                                  "Одежда",
                                                                  "Бельё",
                                                                  "Обувь",
                                                                  "Аксессуары",
                                                                  "Косметика",
                                                                  "Спорт",
                                                                  "Книги",
                                                                  "Электроника",
                                                                  "Диски",
                                                                  "Подарки",
                                                                  "Аптека",
                                                                  "Детские товары" },
                                                          {
                                                                  "Достопримечательности",
                                                                  "Гостиница" },
                                                          { "Google Maps", "Google Streetview" } };

    /**
     * English category labels, in the same order as CATEGOTIES.
     */
    public static final String[] CATEGOTIES_EN = new String[] { "Sport",
            "Entertainment", "Food", "Shops", "Tourism", "Google maps", "Other.." };
    /**
     * English labels with the same row lengths as POIS. In every table the last row keeps the
     * literal strings Google Maps and Google Streetview. redirectCustom compares against exactly
     * those strings to switch from a label search to a coordinate search or Street View; a
     * translated entry would become an ordinary search.
     */
    public static final String[][] POIS_EN = new String[][] {

                                                             { "Stadium",
                                                                     "Fitness",
                                                                     "Pool",
                                                                     "Gym",
                                                                     "Ice rink",
                                                                     "Tennis",
                                                                     "Soccer",
                                                                     "Basketball",
                                                                     "Ice Hockey",
                                                                     "Volleyball",
                                                                     "Sport bar" },

                                                             { "Cinema",
                                                                     "Park",
                                                                     "Night club",
                                                                     "Beauty parlor",
                                                                     "Bowling",
                                                                     "Theater",
                                                                     "Museum" },

                                                             { "Restaurant",
                                                                     "Coffee house",
                                                                     "McDonalds",
                                                                     "Sushi",
                                                                     "Beer",
                                                                     "Pizza",
                                                                     "Pancakes",
                                                                     "Free-Flo" },

                                                             { "Mall",
                                                                     "Supermarket",
                                                                     "Clothes",
                                                                     "Underwear",
                                                                     "Shoes",
                                                                     "Accessories",
                                                                     "Cosmetics",
                                                                     "Sport",
                                                                     "Books",
                                                                     "Electronic goods",
                                                                     "Discs",
                                                                     "Gifts",
                                                                     "Pharmacy",
                                                                     "Goods for children" },
                                                             { "Attractions",
                                                                     "Hotel" },
                                                             { "Google Maps", "Google Streetview" } };

    /**
     * Spanish category labels, same order as CATEGOTIES.
     */
    public static final String[] CATEGOTIES_ES = new String[] { "Deporte",
            "Entretenimiento", "Comida", "Tiendas", "Turismo", "Google maps", "Other.." };
    /**
     * Spanish labels. redirectCustom reads all five tables at the same [group][child] before it
     * knows the language, so a shorter row here would throw for users of every language, not only
     * Spanish ones.
     */
    public static final String[][] POIS_ES = new String[][] {

                                                             { "Estadio",
                                                                     "Fitness",
                                                                     "Piscina",
                                                                     "Gimnasio",
                                                                     "Pista de hielo",
                                                                     "Tennis",
                                                                     "Fútbol",
                                                                     "Baloncesto",
                                                                     "Hockey",
                                                                     "Voleibol",
                                                                     "Sport bar" },

                                                             { "Cine",
                                                                     "Parque",
                                                                     "Club nocturno",
                                                                     "Salón de belleza",
                                                                     "Bowling",
                                                                     "Teatro",
                                                                     "Museo" },

                                                             { "Restaurante",
                                                                     "Café",
                                                                     "McDonalds",
                                                                     "Sushi",
                                                                     "Cerveza",
                                                                     "Pizza",
                                                                     "Panqueques",
                                                                     "Free-Flo" },

                                                             { "Centro comercial",
                                                                     "Supermercado",
                                                                     "Ropa",
                                                                     "Ropa inferior",
                                                                     "Zapatos",
                                                                     "Accesorios",
                                                                     "Cosméticos",
                                                                     "Deporte",
                                                                     "Libros",
                                                                     "Electrónica",
                                                                     "Discos",
                                                                     "Regalos",
                                                                     "Farmacia",
                                                                     "Productos para niños" },
                                                             { "Atracciones",
                                                                     "Hotel" },
                                                             { "Google Maps", "Google Streetview" } };
    /**
     * French category labels, same order as CATEGOTIES.
     */
    public static final String[] CATEGOTIES_FR = new String[] { "Sport",
            "Loisir", "Repas", "Magasins", "Tourisme", "Google maps", "Other.." };
    /**
     * French labels, used when LocaleCpb reports a French map; row lengths match POIS like the
     * other tables.
     */
    public static final String[][] POIS_FR = new String[][] {

                                                             { "Stade",
                                                                     "Fitness",
                                                                     "Piscine",
                                                                     "Salle de musculation",
                                                                     "Patinoire",
                                                                     "Tennis",
                                                                     "Football",
                                                                     "Basket-ball",
                                                                     "Hockey",
                                                                     "Volley-ball",
                                                                     "Sport bar" },

                                                             { "Cinéma",
                                                                     "Parc",
                                                                     "Night-club",
                                                                     "Salon de beauté",
                                                                     "Bowling",
                                                                     "Théâtre",
                                                                     "Musée" },

                                                             { "Restaurant",
                                                                     "Café",
                                                                     "McDonalds",
                                                                     "Sushi",
                                                                     "Bière",
                                                                     "Pizza",
                                                                     "Crêpes",
                                                                     "Free-flow" },

                                                             { "Shoping center",
                                                                     "Supermarché",
                                                                     "Vêtement",
                                                                     "Linge",
                                                                     "Chaussure",
                                                                     "Accessoire",
                                                                     "Make-up",
                                                                     "Sport",
                                                                     "Livres",
                                                                     "Électronique",
                                                                     "Disque",
                                                                     "Cadeaux",
                                                                     "Pharmacie",
                                                                     "Produits d’enfant" },
                                                             { "Attractions",
                                                                     "Hôtel" },
                                                             { "Google Maps", "Google Streetview" } };

    /**
     * Category labels for the German branch, same order as CATEGOTIES.
     */
    public static final String[] CATEGOTIES_DE = new String[] { "Sport",
            "Entertainment", "Food", "Shops", "Tourism", "Google maps", "Other.." };
    /**
     * Labels used when LocaleCpb reports a German map; row lengths must stay equal to POIS for the
     * shared index lookup.
     */
    public static final String[][] POIS_DE = new String[][] {

                                                             { "Stadium",
                                                                     "Fitness",
                                                                     "Swimming Pool",
                                                                     "Gym",
                                                                     "Kunsteisbahn",
                                                                     "Tennis",
                                                                     "Fußball",
                                                                     "Basketball",
                                                                     "Ice Hockey",
                                                                     "Volleyball",
                                                                     "Sport bar" },

                                                             { "Cinema",
                                                                     "Park",
                                                                     "Night club",
                                                                     "Kosmetiksalon",
                                                                     "Bowling",
                                                                     "Theater",
                                                                     "Museum" },

                                                             { "Restaurant",
                                                                     "Cafe",
                                                                     "McDonalds",
                                                                     "Sushi",
                                                                     "Bier",
                                                                     "Pizza",
                                                                     "Pfannkuchen",
                                                                     "Free-Flo" },

                                                             { "Einkaufszentrum",
                                                                     "Supermarket",
                                                                     "Clothes",
                                                                     "Lingerie",
                                                                     "Schuhe",
                                                                     "Zubehör",
                                                                     "Kosmetik",
                                                                     "Sport",
                                                                     "Bücher",
                                                                     "Electronics",
                                                                     "Discs",
                                                                     "Geschenke",
                                                                     "Pharmacy",
                                                                     "Goods for children" },
                                                             { "Attraktionen",
                                                                     "Hotel" },
                                                             { "Google Maps", "Google Streetview" } };

    /**
     * With myQue set, searches myQue around myStation, or around 0,0 when myStation is null, and
     * ignores both positions. Otherwise groupPosition must be 0 to 5 and childPosition valid for
     * that row. That path also needs a non-null App with a clicked station and a city name, and it
     * searches the chosen label around the clicked station; myStation is not used there.
     */
    public static boolean redirectCustom(int groupPosition, int childPosition,
            Activity act, String myQue, StationType myStation) {
        Intent googleMapIntent;
        String query;
        if (myQue != null) {
            // latitude,longitude from the station's GPS record. It stays empty when myStation is
            // null, and then it is not used.
            String stationGps =
                    myStation == null ? "" : myStation
                            .getGps()
                            .getLatitude()
                            .getLatitude()
                            .toString()
                            + ","
                            + myStation
                                    .getGps()
                                    .getLongitude()
                                    .getLongitude()
                                    .toString();

            // Example: a station at 10.5,20.25 and myQue Кафе give geo:10.5,20.25?z=19&q=Кафе.
            // Without a station the centre is 0,0.
            query =
                    "geo:" + (myStation == null ? "0,0" : stationGps)
                            + "?z=19&q=" + myQue;
            googleMapIntent =
                    new Intent(Intent.ACTION_VIEW, Uri
                            .parse(query));
            // Pins the intent to the Google Maps activity, so no other app handling geo: URIs is
            // offered. If that activity is not installed, starting it fails with
            // ActivityNotFoundException.
            googleMapIntent.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");
            // A missing Maps activity comes back as false instead of propagating.
            try {
                UICommons.startActivity(act, googleMapIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        } else {
            // All five labels are read before the language is checked, so every table must have an
            // entry at this position; an out-of-range group or child throws here.
            String poi = POIS[groupPosition][childPosition];
            String poi_en = POIS_EN[groupPosition][childPosition];
            String poi_es = POIS_ES[groupPosition][childPosition];
            String poi_fr = POIS_FR[groupPosition][childPosition];
            String poi_de = POIS_DE[groupPosition][childPosition];
            // App supplies the clicked station and the city that this path depends on.
            App app = (App) act.getApplication();
            // Only the Russian label is tested for blank, even when the label finally used comes
            // from another table.
            if (poi != null && poi.trim().length() != 0 && app != null) {

                // The station comes from App, not from the myStation argument.
                StationType station = app.getClickedStation();
                // The city name only takes part in the null check below; it never enters the
                // query.
                String city = app.getCity().getName().getName();
                if (station != null && city != null) {
                    // latitude,longitude of the clicked station, for example 10.5,20.25. It serves
                    // as the search centre, as the query for the Google Maps entry, and as the
                    // Street View position.
                    String placeGps = station.getGps().getLatitude().getLatitude().toString()
                                        + ","
                                        + station
                                        .getGps()
                                        .getLongitude()
                                        .getLongitude()
                                        .toString();
                    
                    
                    // The language checks run in the order English, Spanish, French, German, and
                    // the first match wins. If none matches, the Russian table is used. Each of
                    // the five branches has the same three cases, so a change to one must be
                    // repeated in all of them.
                    if (LocaleCpb.isEnglishSpeakingMap(app)) {
                        // For the Google Maps entry no label is searched; the coordinates
                        // themselves are the query, giving geo:0,0?z=19&q=10.5,20.25.
                        if ( "Google Maps".equals(poi_en)) {
                            query = "geo:0,0?z=19&q="+placeGps; //$NON-NLS-1$
                            } else if ("Google Streetview".equals(poi_en)) {
                              // Street View returns openStreetView's result directly and skips the
                              // pinned Maps intent below.
                              return  openStreetView(placeGps, act);
                            } else {
                            // Label search centred on the station, for example
                            // geo:10.5,20.25?z=19&q=Pizza.
                            query =
                                    "geo:" + placeGps
                                            + "?z=19&q=" + poi_en;
                        }
                    } else if (LocaleCpb.isSpanishSpeakingMap(app)) {
                        // Spanish map: the same three cases, using POIS_ES.
                        if ("Google Maps".equals(poi_es)) {
                            query = "geo:0,0?z=19&q="+placeGps; //$NON-NLS-1$
                            } else if ("Google Streetview".equals(poi_es)) {
                              return  openStreetView(placeGps, act);
                            } else {
                            query =
                                    "geo:" + placeGps
                                            + "?z=19&q=" + poi_es; //$NON-NLS-1$
}
                    } else if (LocaleCpb.isFranceSpeakingMap(app)) {
                        // French map: the same three cases, using POIS_FR.
                        if ("Google Maps".equals(poi_fr)) {
                            query = "geo:0,0?z=19&q="+placeGps; //$NON-NLS-1$
                            } else if ("Google Streetview".equals(poi_fr)) {
                              return  openStreetView(placeGps, act);
                            } else {
                            query =
                                    "geo:" + placeGps
                                            + "?z=19&q=" + poi_fr; //$NON-NLS-1$
}
                    } else if (LocaleCpb.isGermanySpeakingMap(app)) {
                        // German map: the same three cases, using POIS_DE.
                        if ("Google Maps".equals(poi_de)) {
                            query = "geo:0,0?z=19&q="+placeGps; //$NON-NLS-1$
                            } else if ("Google Streetview".equals(poi_de)) {
                              return  openStreetView(placeGps, act);
                            } else {
                            query =
                                    "geo:" + placeGps
                                            + "?z=19&q=" + poi_de; //$NON-NLS-1$
}
                    } else {
                        // No listed language matched: the Russian labels from POIS.
                        if ("Google Maps".equals(poi)) {
                            query = "geo:0,0?z=19&q="+placeGps; //$NON-NLS-1$
                            } else if ("Google Streetview".equals(poi)) {
                              return  openStreetView(placeGps, act);
                            } else {
                            query =
                                    "geo:" + placeGps
                                            + "?z=19&q=" + poi; //$NON-NLS-1$
}
                     }
                    // Every case except Street View ends here, with the query set and the same
                    // pinned Maps activity as the free-text path.
                    googleMapIntent =
                            new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(query));
                    googleMapIntent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    // Returns false when the Maps activity cannot be found, the same as the
                    // free-text path.
                    try {
                        UICommons.startActivity(act, googleMapIntent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        return false;
                    }

                } else {
                    // No clicked station or no city name, so nothing is launched.
                    return false;
                }
            } else {
                // Blank Russian label or no App, so nothing is launched.
                return false;
            }
        }
    }
    
    /**
     * Opens Street View at placeGps, which must be latitude,longitude as built in redirectCustom.
     * Unlike the map intents, this one is not tied to a class, so any app registered for the
     * google.streetview scheme can take it. If none is registered, ActivityNotFoundException leads
     * to false.
     */
    public static boolean openStreetView(String placeGps, Activity act) {
        String query;
        Intent googleMapIntent;
        // Example: 10.5,20.25 becomes google.streetview:cbll=10.5,20.25&cbp=1,0,,0,1.0&mz=19. The
        // cbp and mz parts are fixed text appended as they are.
        query =
                  "google.streetview:cbll=" + placeGps +
                          "&cbp=1,0,,0,1.0&mz=19"; //$NON-NLS-1$ //$NON-NLS-2$
        googleMapIntent =
                new Intent(Intent.ACTION_VIEW, Uri
                        .parse(query));
        try {
            UICommons.startActivity(act, googleMapIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
