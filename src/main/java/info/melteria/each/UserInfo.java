/*
 * Keeps the signed-in user's profile state in one lazily created instance: location and region
 * names, gender and orientation settings, tag catalogues and selections, and the block and like
 * lists. Creating the instance starts a location query; a fix is converted with WGS84TOGCJ02 when
 * it lies inside China, reported to mGetLocationListener, then reverse-geocoded by GetAddressTask
 * and stored on the current AVUser. Tag names come from plist XML assets through initAllTags into
 * myTags or targetTags. initMyTags and initHisTags then build all-false selection tables, which
 * getTagsFromUser fills and getMyInfoObject or getHisInfoObject check and write back. A tag id
 * encodes its category as id / 100 - 1, so id 305 lives at list index 2.
 */
package info.melteria.each;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVUser;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UserInfo {

    /**
     * Field names on the AVUser record; the ones used below are read and written through put,
     * getString, getJSONArray and getList.
     */
    public static final String PROFILEIMAGE = "ProfileImage";
    public static final String IMAGEGALLERY = "ImageGallery";
    public static final String VIDEOINTRODUCTION = "VideoIntroduction";
    public static final String PRIVATEVIDEO = "PrivateVideo";
    public static final String AUDIOINTRODUCTION = "AudioIntroduction";
    public static final String VIDEOTHUMBNAIL = "VideoThumbnail";
    public static final String TEXTINTRODUCTION = "TextIntroduction";
    public static final String LOCATION = "Location";
    public static final String COUNTRY = "Country";
    public static final String ADMINISTRATIVEAREA = "AdministrativeArea";
    public static final String LOCALITY = "Locality";
    public static final String AGE = "Age";
    public static final String HEIGHT = "Height";
    public static final String WEIGHT = "Weight";
    public static final String MYSTATUSLIFEGOALS = "MyStatusLifegoals";
    public static final String MYPERSONALITY = "MyPersonality";
    public static final String MYAPPEARANCEBODYSHAPE = "MyAppearanceBodyShape";
    public static final String MYHOBBIESTALENTS = "MyHobbiesTalents";
    public static final String MYPROFESSION = "MyProfession";
    public static final String HISSTATUSLIFEGOALS = "HisStatusLifegoals";
    public static final String HISPERSONALITY = "HisPersonality";
    public static final String HISAPPEARANCEBODYSHAPE = "HisAppearanceBodyShape";
    public static final String HISHOBBIESTALENTS = "HisHobbiesTalents";
    public static final String HISPROFESSION = "HisProfession";
    public static final String HIMTOME = "HimToMe";
    public static final String METOHIM = "MeToHim";
    public static final String AVAILABLESTATE = "AvailableState";
    public static final String BLACKLIST = "BlackList";
    public static final String LIKELIST = "LikeList";

    /**
     * Created by getInstance; likeEachOther reads it directly, so it relies on getInstance having
     * run before.
     */
    private static UserInfo objUserInfo;
    /**
     * Static, so every GetAddressTask shares it; it counts failed address lookups and is set back
     * to 0 when it reaches 10, not on success.
     */
    private static int mQueryFailedTimes = 0;
    /**
     * These three start with the constructor defaults; initBasicInfo replaces them from the user
     * record, and an unknown stored code makes valueOf return null.
     */
    public Gender psychologicalGender;
    public SexualOrientation sexualOrientation;
    public Gender targetGender;
    /**
     * Both lists stay null until getTagsFromUser sets them, and the add and remove methods below
     * dereference them, so getTagsFromUser must come first.
     */
    public List<AVUser> myBlackList;
    public List<AVUser> myLikeList;
    /**
     * True when the latest fix fell inside China and myLocation was converted to GCJ-02.
     */
    public boolean mInChina = true;
    /**
     * Replaced by every queryLocation path that schedules a task; each scheduled task cancels its
     * own timer after it runs once.
     */
    public Timer notifyDelayTimer = null;
    public OnGetLocationListener mGetLocationListener;
    /**
     * Handles a single live fix per registration: it unregisters itself first, then updates
     * myLocation, reports success and starts the address lookup.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Removing the listener before anything else stops further fixes from the 500 ms / 10
            // m request from arriving.
            mLocationManager.removeUpdates(this);
            // The raw WGS-84 values are copied in first because isLocationOutOfChina tests
            // myLocation itself.
            myLocation.setLatitude(location.getLatitude());
            myLocation.setLongitude(location.getLongitude());
            mLocationUpdated = true;
            if (!WGS84TOGCJ02.isLocationOutOfChina(myLocation)) {
                // The converted point replaces the myLocation object rather than editing it.
                myLocation = WGS84TOGCJ02.transformFromWGSToGCJ(myLocation);
                mInChina = true;
            } else {
                mInChina = false;
            }
            if (mGetLocationListener != null) {
                mGetLocationListener.onSucceed();
            }
            // The task gets the raw Location for reverse geocoding, while onPostExecute stores the
            // possibly converted myLocation.
            GetAddressTask task = new GetAddressTask(EachApplication.getInstance());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    /**
     * Empty until GetAddressTask or initBasicInfo fills them.
     */
    public String country = new String();
    public String locality = new String();
    public String administrativeArea = new String();
    /**
     * One SparseArray of id to name per category; lookups assume list index i holds ids from (i +
     * 1) * 100 to (i + 1) * 100 + 99.
     */
    public ArrayList<SparseArray<String>> myTags = new ArrayList<SparseArray<String>>();
    public ArrayList<SparseArray<String>> targetTags = new ArrayList<SparseArray<String>>();
    /**
     * Selection flags keyed by tag id, built from myTags and targetTags in the same category
     * order.
     */
    public ArrayList<SparseBooleanArray> myInfo = new ArrayList<SparseBooleanArray>();
    public ArrayList<SparseBooleanArray> hisInfo = new ArrayList<SparseBooleanArray>();
    public AVGeoPoint myLocation = new AVGeoPoint();
    /**
     * Set by a usable last known location or a live fix. The 15 s failure timer reads it.
     */
    public boolean mLocationUpdated = false;
    /**
     * Fetched in the constructor before queryLocation, which needs it.
     */
    private LocationManager mLocationManager;

    /**
     * The location query starts here, so the first getInstance call also begins locating.
     */
    private UserInfo() {
        mLocationManager = (LocationManager) EachApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        queryLocation();
        psychologicalGender = Gender.Male;
        sexualOrientation = SexualOrientation.Heterosexual;
        targetGender = Gender.Both;
    }

    /**
     * Ends in one of three ways: no enabled provider or no best provider posts LocatingFailed
     * after 3 s; otherwise a usable last known location is taken, live updates are requested, and
     * onFail runs after 15 s if nothing was set.
     */
    public void queryLocation() {
        // An exception from isProviderEnabled is swallowed and leaves the provider counted as
        // disabled.
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gps_enabled && !network_enabled) {
            // java.util.Timer runs the task on its own thread, so the event is posted from there 3
            // s later.
            notifyDelayTimer = new Timer();
            notifyDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This path posts an EventBus event and does not call mGetLocationListener.
                    EventBus.getDefault().post(new EventBusEvent(EachEvent.LocatingFailed, null));
                    notifyDelayTimer.cancel();
                }
            }, 3000L);
        } else {
            // Coarse accuracy, low power, no cost and no altitude or bearing, to favour a cheap
            // provider.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Passing true limits the choice to enabled providers; an empty or null name leads to
            // the same delayed failure event.
            String provider = mLocationManager.getBestProvider(criteria, true);
            if (TextUtils.isEmpty(provider)) {
                notifyDelayTimer = new Timer();
                notifyDelayTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new EventBusEvent(EachEvent.LocatingFailed, null));
                        notifyDelayTimer.cancel();
                    }
                }, 3000L);
            } else {
                Location lastLoc = mLocationManager.getLastKnownLocation(provider);
                // A stored fix with either coordinate within 1e-4 degrees of zero is ignored, e.g.
                // latitude 0.00005 with any longitude.
                if (lastLoc != null
                        && Math.abs(lastLoc.getLatitude()) > 1e-4
                        && Math.abs(lastLoc.getLongitude()) > 1e-4 ) {
                    myLocation.setLatitude(lastLoc.getLatitude());
                    myLocation.setLongitude(lastLoc.getLongitude());
                    mLocationUpdated = true;
                    // The same China check as the live listener, but this path neither calls
                    // onSucceed nor starts an address lookup.
                    if (!WGS84TOGCJ02.isLocationOutOfChina(myLocation)) {
                        myLocation = WGS84TOGCJ02.transformFromWGSToGCJ(myLocation);
                        mInChina = true;
                    } else {
                        mInChina = false;
                    }
                }

                // Asks for fixes at least 500 ms and 10 m apart, delivered on the main looper so
                // onSucceed runs on the UI thread.
                mLocationManager.requestLocationUpdates(provider, 500, 10, mLocationListener, Looper.getMainLooper());
                notifyDelayTimer = new Timer();
                // After 15 s, onFail fires unless mLocationUpdated was set by the last known
                // location above or by a live fix.
                notifyDelayTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A usable last known location sets mLocationUpdated, so it suppresses
                        // onFail here even though it never calls onSucceed.
                        if (!mLocationUpdated) {
                            if (mGetLocationListener != null)
                                mGetLocationListener.onFail();
                        }
                        notifyDelayTimer.cancel();
                    }
                }, 15000L);
            }

        }
    }

    /**
     * Creates the instance on first call; there is no locking around the null check.
     */
    public static UserInfo getInstance() {
        if (null == objUserInfo) {
            objUserInfo = new UserInfo();
        }
        return objUserInfo;
    }

    /**
     * Empties catalogues and selections but keeps location, region, settings and the block and
     * like lists.
     */
    public void clear() {
        myTags.clear();
        targetTags.clear();
        myInfo.clear();
        hisInfo.clear();
    }

    /**
     * Loads the universal catalogue into myTags (bMine true) or targetTags, then merges a second
     * file chosen by orientation and psychologicalGender. Homosexual picks the gay file for Male
     * and the lesbian file otherwise; any other orientation picks the straight file of the user's
     * own gender for bMine and the opposite one for the target, e.g. bMine false, Heterosexual,
     * Male picks the straight female file. Nothing is merged if the universal file fails to load.
     */
    public void initAllTags(boolean bMine) {
        Context ctx = EachApplication.getInstance();
        String plistName = ctx.getString(R.string.filename_tags_universal);
        boolean bOK = false;
        if (bMine) {
            bOK = readTags(ctx, plistName, myTags);
        } else {
            bOK = readTags(ctx, plistName, targetTags);
        }
        if (bOK) {
            if (sexualOrientation == SexualOrientation.Homosexual) {
                if (psychologicalGender == Gender.Male) {
                    plistName = ctx.getString(R.string.filename_tags_gay);
                } else {
                    plistName = ctx.getString(R.string.filename_tags_lesbian);
                }
            } else {
                if (bMine) {
                    if (psychologicalGender == Gender.Male) {
                        plistName = ctx.getString(R.string.filename_tags_straight_male);
                    } else {
                        plistName = ctx.getString(R.string.filename_tags_straight_female);
                    }
                } else {
                    if (psychologicalGender == Gender.Male) {
                        plistName = ctx.getString(R.string.filename_tags_straight_female);
                    } else {
                        plistName = ctx.getString(R.string.filename_tags_straight_male);
                    }
                }
            }
            ArrayList<SparseArray<String>> targetTagsArray = new ArrayList<SparseArray<String>>();
            if (readTags(ctx, plistName, targetTagsArray)) {
                for (SparseArray<String> unit : targetTagsArray) {
                    // SparseArray keys are sorted, so keyAt(0) is the smallest id; 305 gives index
                    // 2, the third universal category.
                    int indexFirst = unit.keyAt(0);
                    indexFirst = indexFirst / 100 - 1;
                    SparseArray<String> oldUnit = null;
                    if (bMine) {
                        oldUnit = myTags.get(indexFirst);
                    } else {
                        oldUnit = targetTags.get(indexFirst);
                    }
                    for (int index = 0; index < unit.size(); index++) {
                        int id = unit.keyAt(index);
                        // put overwrites a name already read from the universal file for the same
                        // id and adds any new ids to that category.
                        oldUnit.put(id, unit.get(id));
                    }
                }
            }
        }
    }

    /**
     * Parses a plist-style XML asset into one SparseArray per <dict>, in document order. It
     * returns false when the asset cannot be parsed or when there is not exactly one <array>;
     * otherwise it returns true, even if reading the dicts stopped partway.
     */
    private boolean readTags(Context ctx, String plistName, ArrayList<SparseArray<String>> tags) {
        Document doc = null;
        DocumentBuilderFactory docBFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docBFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        InputStream in = null;
        try {
            in = ctx.getResources().getAssets().open(plistName);
            doc = docBuilder.parse(in);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Without a parsed document, tags is left untouched.
        if (doc == null) {
            return false;
        }

        Element docEle = doc.getDocumentElement();
        // getElementsByTagName searches all descendants, so any nested <array> also counts against
        // the single-array check.
        NodeList arrays = docEle.getElementsByTagName("array");
        if (arrays == null) {
            return false;
        }
        int i;
        int len = arrays.getLength();
        if (len != 1) {
            return false;
        }
        Element array = (Element) arrays.item(0);
        if (array != null) {
            // Cleared only after the structure check passes, so a rejected file keeps the previous
            // list.
            tags.clear();
            try {
                NodeList dicts = array.getElementsByTagName("dict");
                len = dicts.getLength();
                SparseArray<String> oneItem;
                String xmlItemName, lastKey = "";
                int index = 0;
                for (i = 0; i < len; i++) {
                    oneItem = new SparseArray<String>();
                    // Reset per dict so a key left over from one dict cannot pair with the next
                    // dict's first string.
                    lastKey = "";
                    Element dict = (Element) dicts.item(i);
                    Node nDict = dict.getFirstChild();
                    // each <key> holds the tag id of the following <string>
                    while (nDict != null) {
                        xmlItemName = nDict.getNodeName();
                        // Only direct children are walked; whitespace text nodes are named "#text"
                        // and fall through both branches.
                        if (xmlItemName.compareTo("key") == 0)
                            lastKey = nDict.getTextContent();
                        else if (xmlItemName.compareTo("string") == 0) {
                            String value = nDict.getTextContent();
                            // A <string> with no pending key is dropped, and the key is used up by
                            // one string, so a second string after one key is dropped too.
                            if (lastKey.length() > 0) {
                                // A non-numeric key throws NumberFormatException, caught below,
                                // which ends the outer loop and loses the current dict and all
                                // later ones.
                                index = Integer.parseInt(lastKey);
                                lastKey = "";
                                oneItem.put(index, value);
                            }
                        }
                        nDict = nDict.getNextSibling();
                    }
                    tags.add(oneItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Restores the settings and region names stored on the user record, using the int codes
     * written by getMyInfoObject.
     */
    public void initBasicInfo(AVUser user) {
        psychologicalGender = Gender.valueOf(user.getInt("MyPsychologicalGender"));
        sexualOrientation = SexualOrientation.valueOf(user.getInt("MySexualOrientation"));
        targetGender = Gender.valueOf(user.getInt("MyTargetGender"));
        country = user.getString(COUNTRY);
        administrativeArea = user.getString(ADMINISTRATIVEAREA);
        locality = user.getString(LOCALITY);
    }

    /**
     * Marks stored tag ids as selected, but only in tables that initMyTags or initHisTags already
     * built; it always replaces the two lists, using empty lists when the fields are absent.
     */
    public void getTagsFromUser(AVUser user) {
        if (!myInfo.isEmpty()) {
            getTagsFromArray(user.getJSONArray(MYSTATUSLIFEGOALS), myInfo);
            getTagsFromArray(user.getJSONArray(MYPERSONALITY), myInfo);
            getTagsFromArray(user.getJSONArray(MYAPPEARANCEBODYSHAPE), myInfo);
            getTagsFromArray(user.getJSONArray(MYHOBBIESTALENTS), myInfo);
            getTagsFromArray(user.getJSONArray(MYPROFESSION), myInfo);
        }
        if (!hisInfo.isEmpty()) {
            getTagsFromArray(user.getJSONArray(HISSTATUSLIFEGOALS), hisInfo);
            getTagsFromArray(user.getJSONArray(HISPERSONALITY), hisInfo);
            getTagsFromArray(user.getJSONArray(HISAPPEARANCEBODYSHAPE), hisInfo);
            getTagsFromArray(user.getJSONArray(HISHOBBIESTALENTS), hisInfo);
            getTagsFromArray(user.getJSONArray(HISPROFESSION), hisInfo);
        }

        myBlackList = user.getList(BLACKLIST, AVUser.class);
        if (myBlackList == null)
            myBlackList = new ArrayList<AVUser>();
        myLikeList = user.getList(LIKELIST, AVUser.class);
        if (myLikeList == null)
            myLikeList = new ArrayList<AVUser>();
    }

    /**
     * With cover false, existing selections survive; with cover true they are rebuilt from myTags
     * with every flag false.
     */
    public void initMyTags(boolean cover) {
        if (cover) {
            myInfo.clear();
        } else {
            if (!myInfo.isEmpty())
                return;
        }
        for (SparseArray<String> unit : myTags) {
            SparseBooleanArray newInfos = new SparseBooleanArray();

            for (int index = 0; index < unit.size(); index++) {
                int id = unit.keyAt(index);
                newInfos.put(id, false);
            }

            myInfo.add(newInfos);
        }
    }

    /**
     * Same as initMyTags, but builds hisInfo from targetTags.
     */
    public void initHisTags(boolean cover) {
        if (cover) {
            hisInfo.clear();
        } else {
            if (!hisInfo.isEmpty())
                return;
        }
        for (SparseArray<String> unit : targetTags) {
            SparseBooleanArray newInfos = new SparseBooleanArray();

            for (int index = 0; index < unit.size(); index++) {
                int id = unit.keyAt(index);
                newInfos.put(id, false);
            }

            hisInfo.add(newInfos);
        }
    }

    /**
     * Finds the category from the id, e.g. 203 gives index 1, then looks the id up there; returns
     * null when the catalogue is empty or the id is absent.
     */
    public String getMyTagName(int id) {
        int index = id / 100 - 1;
        if (myTags.isEmpty())
            return null;

        SparseArray<String> items = myTags.get(index);
        return items.get(id);
    }

    /**
     * Same lookup as getMyTagName, against targetTags.
     */
    public String getTargetTagName(int id) {
        int index = id / 100 - 1;
        if (targetTags.isEmpty())
            return null;

        SparseArray<String> items = targetTags.get(index);
        return items.get(id);
    }

    /**
     * Sets the flag for each id in the array, using the id's category to pick the table, e.g. 412
     * goes to index 3. A null array changes nothing.
     */
    public void getTagsFromArray(JSONArray tagIds, ArrayList<SparseBooleanArray> infos) {
        if (tagIds == null)
            return;

        int tagId;
        int position;
        SparseBooleanArray items;
        for (int i = 0; i < tagIds.length(); i++) {
            tagId = 0;
            try {
                // A failed read is logged and tagId keeps 0.
                tagId = tagIds.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            position = tagId / 100 - 1;
            items = infos.get(position);
            if (items != null) {
                items.put(tagId, true);
            }
        }
    }

    /**
     * Writes the settings and, per category, the list of selected ids onto user. It returns false
     * with a dialog when a category has no selection, when nothing is selected, or when every tag
     * is selected. For example, categories of 3 and 2 tags with 1 and 2 selected give sum 3 and
     * allTags 5, so it returns true. Fields written before a failure stay on user.
     */
    public boolean getMyInfoObject(AVUser user, Context context) {
        ArrayList<Integer> tagsArray = null;
        user.put("MyPsychologicalGender", psychologicalGender.value);
        user.put("MySexualOrientation", sexualOrientation.value);
        user.put("MyTargetGender", targetGender.value);
        int sum = 0;
        int allTags = 0;
        for (int i = 0; i < myInfo.size(); i++) {
            SparseBooleanArray values = myInfo.get(i);
            tagsArray = null;
            int totalCount = 0;
            for (int index = 0; index < values.size(); index++) {
                int specificTag = values.keyAt(index);
                allTags += 1;
                boolean bFind = values.get(specificTag);
                if (bFind) {
                    if (tagsArray == null)
                        tagsArray = new ArrayList<Integer>();
                    tagsArray.add(specificTag);
                    totalCount += 1;
                }
            }
            if (totalCount >= 1) {
                sum += totalCount;
                // Indices 0 to 4 map to the five category fields; a later category is counted but
                // not written.
                switch (i) {
                    case 0:
                        user.put(MYSTATUSLIFEGOALS, tagsArray);
                        break;
                    case 1:
                        user.put(MYPERSONALITY, tagsArray);
                        break;
                    case 2:
                        user.put(MYAPPEARANCEBODYSHAPE, tagsArray);
                        break;
                    case 3:
                        user.put(MYHOBBIESTALENTS, tagsArray);
                        break;
                    case 4:
                        user.put(MYPROFESSION, tagsArray);
                        break;
                }
            } else {
                StringBuilder title = new StringBuilder();
                title.append("\"");
                title.append(getTagsCategoryName(i, context));
                title.append("\" ");
                title.append(context.getString(R.string.message_not_enough_tags));
                AlertDialog dlg = new AlertDialog.Builder(context).
                        setMessage(title)
                        .setPositiveButton(R.string.action_ok, null).show();
                return false;
            }
        }

        // Every category needs a selection to reach here, so sum is 0 only when myInfo is empty.
        if (sum == 0) {
            AlertDialog dlg = new AlertDialog.Builder(context).
                    setMessage(R.string.message_no_mytags)
                    .setPositiveButton(R.string.action_ok, null).show();
            return false;
        } else if (sum == allTags) {
            AlertDialog dlg = new AlertDialog.Builder(context).
                    setMessage(R.string.message_all_mytags)
                    .setPositiveButton(R.string.action_ok, null).show();
            return false;
        }
        return true;
    }

    /**
     * Mirrors getMyInfoObject for the target's tags under the "His" fields, with one difference:
     * the last category may have no selection, in which case its field is written with a null
     * list.
     */
    public boolean getHisInfoObject(AVUser user, Context context) {
        ArrayList<Integer> tagsArray = null;
        user.put("HisPsychologicalGender", psychologicalGender.value);
        user.put("HisSexualOrientation", sexualOrientation.value);
        user.put("HisTargetGender", targetGender.value);
        int sum = 0;
        int allTags = 0;
        for (int i = 0; i < hisInfo.size(); i++) {
            SparseBooleanArray values = hisInfo.get(i);
            tagsArray = null;
            int totalCount = 0;
            for (int index = 0; index < values.size(); index++) {
                int specificTag = values.keyAt(index);
                allTags += 1;
                boolean bFind = values.get(specificTag);
                if (bFind) {
                    if (tagsArray == null)
                        tagsArray = new ArrayList<Integer>();
                    tagsArray.add(specificTag);
                    totalCount += 1;
                }
            }
            // The i == hisInfo.size() - 1 test lets the last category pass with totalCount 0, e.g.
            // five categories with no profession tags still succeed.
            if (totalCount >= 1 || i == hisInfo.size() - 1) {
                sum += totalCount;
                switch (i) {
                    case 0:
                        user.put(HISSTATUSLIFEGOALS, tagsArray);
                        break;
                    case 1:
                        user.put(HISPERSONALITY, tagsArray);
                        break;
                    case 2:
                        user.put(HISAPPEARANCEBODYSHAPE, tagsArray);
                        break;
                    case 3:
                        user.put(HISHOBBIESTALENTS, tagsArray);
                        break;
                    case 4:
                        user.put(HISPROFESSION, tagsArray);
                        break;
                }
            } else {
                StringBuilder title = new StringBuilder();
                title.append("\"");
                title.append(getTagsCategoryName(i, context));
                title.append("\" ");
                title.append(context.getString(R.string.message_not_enough_tags));
                AlertDialog dlg = new AlertDialog.Builder(context).
                        setMessage(title)
                        .setPositiveButton(R.string.action_ok, null).show();
                return false;
            }

        }

        // Reachable here when hisInfo is empty or its only category has nothing selected.
        if (sum == 0) {
            AlertDialog dlg = new AlertDialog.Builder(context).
                    setMessage(R.string.message_no_histags)
                    .setPositiveButton(R.string.action_ok, null).show();
            return false;
        } else if (sum == allTags) {
            AlertDialog dlg = new AlertDialog.Builder(context).
                    setMessage(R.string.message_all_histags)
                    .setPositiveButton(R.string.action_ok, null).show();
            return false;
        }
        return true;
    }

    /**
     * Moves a user from the like list to the block list; the current user is saved in the
     * background when either list changed.
     */
    public void addToBlackList(AVUser item) {
        boolean bChanged = false;
        if (myLikeList.contains(item)) {
            myLikeList.remove(item);
            bChanged = true;
        }
        if (!myBlackList.contains(item)) {
            myBlackList.add(item);
            bChanged = true;
        }
        if (bChanged) {
            AVUser currentUser = AVUser.getCurrentUser();
            currentUser.put(BLACKLIST, myBlackList);
            currentUser.put(LIKELIST, myLikeList);
            currentUser.saveInBackground();
        }
    }

    /**
     * Saves the block list in the background only when the user was in it.
     */
    public void removeFromBlackList(AVUser item) {
        if (myBlackList.contains(item)) {
            myBlackList.remove(item);
            AVUser currentUser = AVUser.getCurrentUser();
            currentUser.put(BLACKLIST, myBlackList);
            currentUser.saveInBackground();
        }
    }

    /**
     * Adds and saves in the background unless already present, so duplicates are not stored.
     */
    public void addToLikeList(AVUser item) {
        if (!myLikeList.contains(item)) {
            myLikeList.add(item);
            AVUser currentUser = AVUser.getCurrentUser();
            currentUser.put(LIKELIST, myLikeList);
            currentUser.saveInBackground();
        }
    }

    /**
     * True when the current user's like list holds otherOne and otherOne's stored LIKELIST holds
     * the current user; a missing list on otherOne gives false.
     */
    public static boolean likeEachOther(AVUser otherOne) {
        List<AVUser> otherList = otherOne.getList(LIKELIST, AVUser.class);
        if (otherList != null && objUserInfo.myLikeList.contains(otherOne)) {
            if (otherList.contains(AVUser.getCurrentUser()))
                return true;
        }
        return false;
    }

    /**
     * Maps category indices 0 to 4 to their title strings; any other index returns "What?".
     */
    public static String getTagsCategoryName(int index, Context ctx) {
        String value = "What?";
        switch (index) {
            case 0:
                value = ctx.getResources().getString(R.string.title_status_life_goals);
                break;
            case 1:
                value = ctx.getResources().getString(R.string.title_personality);
                break;
            case 2:
                value = ctx.getResources().getString(R.string.title_appearance_body_shape);
                break;
            case 3:
                value = ctx.getResources().getString(R.string.title_hobbies_talents);
                break;
            case 4:
                value = ctx.getResources().getString(R.string.title_profession);
                break;
        }
        return value;
    }

    /**
     * The int code is what the user record stores; valueOf(int) is a separate overload from the
     * inherited valueOf(String) and returns null for unknown codes.
     */
    public enum SexualOrientation {

        Homosexual(0), Heterosexual(1), Bisexual(2), Asexual(3);

        private int value = 0;

        private SexualOrientation(int value) {
            this.value = value;
        }

        public static SexualOrientation valueOf(int value) {    //    手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return Homosexual;
                case 1:
                    return Heterosexual;
                case 2:
                    return Bisexual;
                case 3:
                    return Asexual;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Int codes 0 to 2 as stored on the user record; unknown codes map to null through
     * valueOf(int).
     */
    public enum Gender {
        Male(0), Female(1), Both(2);

        private int value = 0;

        private Gender(int value) {
            this.value = value;
        }

        public static Gender valueOf(int value) {    //    手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return Male;
                case 1:
                    return Female;
                case 2:
                    return Both;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * onSucceed comes from a live fix on the main thread; onFail comes from the Timer thread after
     * 15 s.
     */
    public interface OnGetLocationListener {
        void onFail();

        void onSucceed();
    }

    /**
     * Reverse-geocodes one Location off the UI thread, writes the three region fields of the
     * enclosing UserInfo, then saves or retries on the UI thread.
     */
    private class GetAddressTask extends AsyncTask<Location, Void, Boolean> {
        Context mContext;
        Location mLocation;

        public GetAddressTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Location... params) {
            boolean bResult;
            // Kept in a field so onPostExecute can queue a retry with the same Location.
            mLocation = params[0];

            String[] address = Utilities.getAddressFromLatLong(
                    mLocation.getLatitude(),
                    mLocation.getLongitude());
            // Anything but exactly three parts, read as country, administrative area and locality,
            // counts as a failure and leaves the fields unchanged.
            if (address == null || address.length != 3) {
                bResult = false;
            } else {
                country = address[0];
                administrativeArea = address[1];
                locality = address[2];
                bResult = true;
            }
            return bResult;
        }

        /**
         * Called once doInBackground() completes. Saves the location to the current user,
         * or retries the address lookup until it has failed ten times. Runs on the UI thread.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                AVUser currentUser = AVUser.getCurrentUser();
                if (currentUser != null) {
                    AVGeoPoint geoLocation = currentUser.getAVGeoPoint(UserInfo.LOCATION);
                    // This saves when the user has no stored point yet, or the new one is more
                    // than 0.01 km (10 m) away.
                    if (geoLocation == null || geoLocation.distanceInKilometersTo(myLocation) > 0.01) {
                        currentUser.put(UserInfo.LOCATION, myLocation);
                        currentUser.put(UserInfo.COUNTRY, country);
                        currentUser.put(UserInfo.ADMINISTRATIVEAREA, administrativeArea);
                        currentUser.put(UserInfo.LOCALITY, locality);
                        currentUser.saveInBackground();
                    }
                }
            } else {
                mQueryFailedTimes += 1;
                // On the tenth failure the coordinates are saved without an address, and the count
                // starts again for the next lookup. Any other count queues another lookup for the
                // same Location.
                if (mQueryFailedTimes == 10) {
                    mQueryFailedTimes = 0;
                    Toast.makeText(mContext, R.string.error_query_address_failed, Toast.LENGTH_LONG).show();
                    AVUser currentUser = AVUser.getCurrentUser();
                    if (currentUser != null) {
                        AVGeoPoint geoLocation = currentUser.getAVGeoPoint(UserInfo.LOCATION);
                        if (geoLocation == null || geoLocation.distanceInKilometersTo(myLocation) > 0.01) {
                            currentUser.put(UserInfo.LOCATION, myLocation);
                            currentUser.saveInBackground();
                        }
                    }
                } else {
                    GetAddressTask task = new GetAddressTask(EachApplication.getInstance());
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mLocation);
                }
            }
        }
    }
}
