/*
 * Shows one Business record fetched by the ObjectID intent extra: its intro image, title,
 * location, details, contact person and a call button. onCreate wires the location row, builds an
 * unfetched object from the id and fetches it in the background. The fetch callback hands the
 * result to showBusiness on the UI thread, or finishes the activity on error. showBusiness fills
 * each view only when its field is present, fetches the contact user separately, and sets up the
 * dial and profile actions. A missing intent or an empty id ends the activity before any fetch.
 */
package info.melteria.each;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

public class BusinessDetailsActivity extends ActionBarActivity {

    /**
     * Created from the id before the fetch completes; the location click reads its Location field
     * at the moment of the tap.
     */
    private AVObject mBusinessInfo;

    private ImageView imageViewIntro;
    private TextView textViewTitle;
    private TextView textViewLocationName;
    private TextView textViewLocationDetail;
    private TextView textViewDetails;
    private ProgressBar progressBar;
    private Button buttonCall;
    private CircularImageView imageViewContact;
    private RelativeLayout relativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_details);

        imageViewIntro = (ImageView)findViewById(R.id.imageViewIntro);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewLocationName = (TextView) findViewById(R.id.textViewLocationName);
        textViewLocationDetail = (TextView)findViewById(R.id.textViewLocationDetail);
        textViewDetails = (TextView) findViewById(R.id.textViewDetails);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        buttonCall = (Button) findViewById(R.id.buttonCall);
        imageViewContact = (CircularImageView) findViewById(R.id.imageViewContact);
        relativeLayout = (RelativeLayout)findViewById(R.id.locationContainer);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // The shared UserInfo flag picks AMapActivity inside China and MapQuestMapActivity
                // elsewhere; both receive the same extras.
                if (UserInfo.getInstance().mInChina) {
                    intent = new Intent(BusinessDetailsActivity.this, AMapActivity.class);
                } else {
                    intent = new Intent(BusinessDetailsActivity.this, MapQuestMapActivity.class);
                }

                AVGeoPoint location = mBusinessInfo.getAVGeoPoint("Location");
                // Coordinates are sent only when the record has a Location. The address is taken
                // from the label, so it holds whatever showBusiness set there or the layout
                // default.
                if (location != null) {
                    intent.putExtra("latitude",location.getLatitude());
                    intent.putExtra("longitude",location.getLongitude());
                }
                intent.putExtra("address", textViewLocationDetail.getText());
                startActivity(intent);
            }
        });

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String objectID = intent.getStringExtra("ObjectID");
        if (TextUtils.isEmpty(objectID)) {
            finish();
            return;
        }

        // createWithoutData makes a reference holding only the class name and the id.
        // fetchInBackground then loads its fields and calls done with the result or an exception.
        mBusinessInfo = AVObject.createWithoutData("Business", objectID);
        mBusinessInfo.fetchInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // The spinner is hidden on both outcomes; on failure the activity closes after the
                // stack trace is logged.
                progressBar.setVisibility(View.GONE);
                if (e == null) {
                    final AVObject business = avObject;
                    // showBusiness updates views, so it is posted to the UI thread.
                    BusinessDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBusiness(business);
                        }
                    });
                } else {
                    e.printStackTrace();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause go to both analytics SDKs in pairs, so each can measure the time spent
        // on this screen.
        AVAnalytics.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        MobclickAgent.onPause(this);
    }

    void showBusiness(AVObject business) {
        AVFile imageFile = business.getAVFile("IntroductionImage");
        // Without an image the view keeps its layout default. fit waits for the view's measured
        // size before resizing.
        if (imageFile != null) {
            Picasso.with(this).load(imageFile.getUrl())
                    .error(R.drawable.login_error_icon)
                    .fit()
                    .centerCrop()
                    .into(imageViewIntro);
        }

        final AVUser avUser = business.getAVUser("ContactPerson");
        if (avUser != null) {
            // fetchIfNeededInBackground loads the ContactPerson user's fields only if they are not
            // already present. On error the contact image keeps its layout visibility and gets no
            // click handler.
            avUser.fetchIfNeededInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    if (e == null) {
                        imageViewContact.setVisibility(View.VISIBLE);
                        imageViewContact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The user is handed over through the EachApplication singleton
                                // rather than the intent; FriendProfileActivity receives only the
                                // flag that enables its chat button.
                                EachApplication.getInstance().setUserToShow(avUser);
                                Intent intent = new Intent(BusinessDetailsActivity.this, FriendProfileActivity.class);
                                intent.putExtra("EnableChatButton", true);
                                startActivity(intent);
                            }
                        });

                        // Without a ProfileImage the contact view stays visible and clickable and
                        // shows its layout default picture.
                        AVFile contactFile = avUser.getAVFile("ProfileImage");
                        if (contactFile != null) {
                            Picasso.with(BusinessDetailsActivity.this).load(contactFile.getUrl()).
                                    error(R.drawable.login_error_icon)
                                    .resize(imageViewContact.getWidth(), imageViewContact.getHeight())
                                    .centerCrop()
                                    .into(imageViewContact);
                        }
                    }
                }
            });
        }


        String title = business.getString("Title");
        if (!TextUtils.isEmpty(title)) {
            textViewTitle.setText(title);
            // Sends an analytics event named BusinessDetails for each title viewed; records with
            // no title send no event.
            AVAnalytics.onEvent(this, "BusinessDetails", title);
        }

        String locationName = business.getString("LocationName");
        if (!TextUtils.isEmpty(locationName)) {
            textViewLocationName.setText(locationName);
        }

        String locationDetail = business.getString("FullAddress");
        if (!TextUtils.isEmpty(locationDetail)) {
            textViewLocationDetail.setText(locationDetail);
        }

        int type = business.getInt("ContentType");
        // ContentType 0 is the only type shown as plain text. Any other value, including a missing
        // field read as 0's alternative, shows the unsupported-content message instead.
        if (type == 0) {
            String businessDetail = business.getString("Details");
            if (!TextUtils.isEmpty(businessDetail)) {
                textViewDetails.setText(businessDetail);
            }
        } else {
            textViewDetails.setText(R.string.message_unsupported_content);
        }

        final String contactPhone = business.getString("ContactPhone");
        if (!TextUtils.isEmpty(contactPhone)) {
            buttonCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contactPhone, null));
                    startActivity(intent);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the rest of the layout does
            // not shift.
            buttonCall.setVisibility(View.INVISIBLE);
        }
    }
}
