/*
 * Keeps a map from lower-case library name to numeric id, loaded from libraries.json in offline
 * storage or, failing that, a built-in default list. fetchLibraryList first reports the names
 * already held, then asks the server for the current dictionary, replaces the map, writes it back
 * to the same file and reports again. getLibraryId looks names up lower-cased, and makeLibraryList
 * turns the keys back into display names with a capital first letter. The map is shared by these
 * calls and is changed in place when the server answers.
 */
package dk.ralmelin.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import dk.ralmelin.data.Delegates.ERPublizonFetchLibraryListResultListener;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallResultListener;
import dk.melnetix.lib.utils.FileManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryManager {
    /**
     * Keys are lower-case as this class writes them: defaults and server names are lowered before
     * put, and store saves this map, so a later load reads lower-case keys.
     */
    private Map<String, Integer> mLibraries;
    private Context mContext;

    /**
     * A file that cannot be read gives the defaults; Gson returns null for empty content, which
     * also falls back to the defaults.
     */
    public LibraryManager(Context context) {
        mContext = context;

        String jsonContent;

        try {
            jsonContent = loadJsonFromDisk();

            Type mapType = new TypeToken<HashMap<String, Integer>>() {
            }.getType();

            Gson gson = new Gson();

            mLibraries = gson.fromJson(jsonContent, mapType);

            if (mLibraries == null) {
                mLibraries = createDefaultLibraries();
            }
        } catch (IOException e) {
            mLibraries = createDefaultLibraries();
        }
    }

    /**
     * Lower-casing lets "Aarhus" find key "aarhus". An unknown name makes get return null, and
     * unboxing that to int throws NullPointerException, which is caught to return -1; a null name
     * ends there too.
     */
    public int getLibraryId(String name) {
        try {
            return mLibraries.get(name.toLowerCase());
        } catch (NullPointerException e) {
            return -1;
        }
    }

    public void fetchLibraryList(final ERPublizonFetchLibraryListResultListener resultListener) {
        // Reports the cached list at once, so the listener may be called twice: now and after the
        // server replies.
        resultListener.getLibraryList(makeLibraryList());

        ERPublizonCallClient.getInstance().getLibraryDictionary(new JsonRpcClientCallResultListener() {
                    @Override
                    public void callCompleted(JSONRPC2Response response) {
                        try {
                            JSONObject result = new JSONObject(response.getResult().toString());

                            int code = result.getInt("code");

                            // A non-zero code goes to the listener with the server message, and
                            // the cached map stays unchanged.
                            if (code != 0) {
                                resultListener.getError(code, result.getString("message"));
                                return;
                            }

                            JSONObject libraries = new JSONObject(result.get("data").toString());

                            // Cleared only after a zero code, so libraries missing from the server
                            // reply are dropped rather than merged.
                            mLibraries.clear();

                            for (int i = 0; i < libraries.names().length(); i++) {
                                String library = libraries.names().get(i).toString();
                                int id = libraries.getInt(library);
                                // Lowered so getLibraryId, which lowers its argument, keeps
                                // finding the entry.
                                mLibraries.put(library.toLowerCase(), id);
                            }

                            // Persists before notifying so the next LibraryManager built loads
                            // this list.
                            store();

                            resultListener.getLibraryList(makeLibraryList());
                        } catch (JSONException e) {
                            callFailed(e.getMessage());
                        }
                    }

                    @Override
                    public void callCompleted(List<JSONRPC2Response> responseList) {
                        // A list of replies is reported as a failure with code -1.
                        callFailed("List result not implemented");
                    }

                    @Override
                    public void callFailed(String errorMsg) {
                        resultListener.getError(-1, errorMsg);
                    }
                }

        );
    }

    /**
     * Capitalises only the first character: "ikast-brande" becomes "Ikast-brande", so names may
     * differ from their default spelling. Order follows the HashMap and is unspecified.
     */
    private List<String> makeLibraryList() {
        List<String> libraries = new ArrayList<>(mLibraries.keySet());

        for (int i = 0; i < libraries.size(); i++) {
            libraries.set(i, libraries.get(i).substring(0, 1).toUpperCase() + libraries.get(i).substring(1));
        }

        return libraries;
    }

    private void store() {
        Gson gson = new Gson();
        String jsonContent = gson.toJson(mLibraries);

        String path = EROfflineStorage.getInstance(mContext).getOfflineAbsolutePath();

        FileManager.dirChecker(path);

        // Same file that loadJsonFromDisk reads.
        String pathWithFile = EROfflineStorage.getInstance(mContext).getOfflineAbsolutePath() + "/libraries.json";

        FileManager.fileChecker(pathWithFile);

        FileManager.writeStringToFile(jsonContent, pathWithFile);
    }

    private String loadJsonFromDisk() throws IOException {
        String path = EROfflineStorage.getInstance(mContext).getOfflineAbsolutePath();

        FileManager.dirChecker(path);

        String pathWithFile = path + "/libraries.json";

        FileManager.fileChecker(pathWithFile);

        return FileManager.readFileAsString(pathWithFile);
    }

    /**
     * Fallback ids used until a stored file or server reply replaces them.
     */
    private Map<String, Integer> createDefaultLibraries() {
        Map<String, Integer> libraries = new HashMap<>();

        libraries.put("Haderslev", 851);
        libraries.put("Frederiksberg", 823);
        libraries.put("Herlev", 866);
        libraries.put("Hedensted", 912);
        libraries.put("Brøndby", 860);
        libraries.put("Lolland", 874);
        libraries.put("Esbjerg", 826);
        libraries.put("Guldborgsund", 873);
        libraries.put("Brønderslev", 886);
        libraries.put("Vesthimmerland", 890);
        libraries.put("Ikast-Brande", 835);
        libraries.put("Glostrup", 856);
        libraries.put("Assens", 953);
        libraries.put("Roskilde", 824);
        libraries.put("Hjørring", 867);
        libraries.put("Køge", 872);
        libraries.put("Greve", 830);
        libraries.put("Samsø", 936);
        libraries.put("Rebild", 862);
        libraries.put("Frederikshavn", 880);
        libraries.put("Dragør", 905);
        libraries.put("Høje-Taastrup", 875);
        libraries.put("Thisted", 885);
        libraries.put("Nordfyn", 950);
        libraries.put("Svendborg", 897);
        libraries.put("Aarhus", 816);
        libraries.put("Langeland", 852);
        libraries.put("Herning", 828);
        libraries.put("Vallensbæk", 877);
        libraries.put("Favrskov", 888);
        libraries.put("Kerteminde", 917);
        libraries.put("Skive", 907);
        libraries.put("Holbæk", 899);
        libraries.put("Hillerød", 861);
        libraries.put("Halsnæs", 887);
        libraries.put("Jammerbugt", 902);
        libraries.put("Ballerup", 843);
        libraries.put("Kalundborg", 910);
        libraries.put("Helsingør", 896);
        libraries.put("Varde", 834);
        libraries.put("Odsherred", 879);
        libraries.put("Viborg", 854);
        libraries.put("Stevns", 882);
        libraries.put("Fredensborg", 855);
        libraries.put("Fredericia", 891);
        libraries.put("Sorø", 848);
        libraries.put("Frederikssund", 870);
        libraries.put("Faxe", 895);
        libraries.put("Norddjurs", 906);
        libraries.put("Rødovre", 838);
        libraries.put("Randers", 916);
        libraries.put("København", 810);
        libraries.put("Hvidovre", 853);
        libraries.put("Sydslesvig", 889);
        libraries.put("Slagelse", 894);
        libraries.put("Tønder", 900);
        libraries.put("Ringsted", 884);
        libraries.put("Albertslund", 881);
        libraries.put("Silkeborg", 829);
        libraries.put("Lejre", 935);
        libraries.put("Gentofte", 832);
        libraries.put("Odense", 825);
        libraries.put("Struer", 869);
        libraries.put("Faaborg-Midtfyn", 840);
        libraries.put("Vejen", 893);
        libraries.put("Ærø", 954);
        libraries.put("Rudersdal", 841);
        libraries.put("Hørsholm", 871);
        libraries.put("Middelfart", 864);
        libraries.put("Billund", 850);
        libraries.put("Allerød", 952);
        libraries.put("Solrød", 844);
        libraries.put("Egedal", 898);
        libraries.put("Lemvig", 911);
        libraries.put("Býarbókasavnið", 955);
        libraries.put("Horsens", 847);
        libraries.put("Kolding", 878);
        libraries.put("Gladsaxe", 863);
        libraries.put("Aabenraa", 839);
        libraries.put("Odder", 876);
        libraries.put("Gribskov", 903);
        libraries.put("Nyborg", 858);
        libraries.put("Ishøj", 868);
        libraries.put("Vejle", 849);
        libraries.put("Sønderborg", 836);
        libraries.put("Mariagerfjord", 842);
        libraries.put("Skanderborg", 883);
        libraries.put("Vordingborg", 901);
        libraries.put("Morsø", 904);
        libraries.put("Lyngby", 857);
        libraries.put("Syddjurs", 892);
        libraries.put("Aalborg", 822);
        libraries.put("Bornholm", 865);
        libraries.put("Furesø", 908);
        libraries.put("Holstebro", 859);
        libraries.put("Næstved", 831);
        libraries.put("Tårnby", 837);
        libraries.put("Ringkøbing-Skjern", 845);

        // Lookups are done on lower-case names, so keys are stored lower-case
        Map<String, Integer> lowerCased = new HashMap<>();
        for (Map.Entry<String, Integer> entry : libraries.entrySet()) {
            lowerCased.put(entry.getKey().toLowerCase(), entry.getValue());
        }

        return lowerCased;
    }

}
