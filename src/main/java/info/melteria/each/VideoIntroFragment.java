/*
 * Lets the user record a short video from a button: the click starts the device's video capture
 * app, which writes into a file Uri made by Utilities, and a successful result turns that Uri into
 * a file path kept in mVideoPath. The path lives on the fragment instance rather than the view, so
 * when the view is rebuilt onCreateView shows the recorded message again. getVideoPath hands the
 * path to the caller and stays null until a capture succeeds.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Optional registration page: records a short video, whose path RegisterActivity reads through
 * getVideoPath.
 */
public class VideoIntroFragment extends Fragment {

    /**
     * Request code that onActivityResult matches to pick out this fragment's capture result.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 6;

    private TextView mTextView;
    /**
     * Kept from launch to result, because the result Intent may carry no Uri.
     */
    private Uri mOutputUri;
    private String mVideoPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_intro, container, false);
        mTextView = (TextView) rootView.findViewById(R.id.introTextView);
        // The field outlives the view, so a rebuilt view must show the recorded state again.
        if (mVideoPath != null) {
            mTextView.setText(R.string.message_video_recorded);
        }
        rootView.findViewById(R.id.videoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordVideo();
            }
        });
        return rootView;
    }

    /** Records as MyProfileFragment.recordVideo does. */
    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // With no app to handle the capture, starting the Intent would throw, so a toast is shown
        // instead.
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            mOutputUri = Utilities.getVideoFileUri(getActivity(), 1);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            // Caps the recording at 20 seconds.
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        } else {
            Toast.makeText(getActivity(), R.string.message_no_video_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture leaves any earlier path in place.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_VIDEO_CAPTURE) {
            // some recorders return no Uri and only write to EXTRA_OUTPUT
            Uri videoUri = data != null && data.getData() != null ? data.getData() : mOutputUri;
            mVideoPath = Utilities.getRealPathFromURI(getActivity(), videoUri);
            mTextView.setText(R.string.message_video_recorded);
        }
    }

    /** The recorded file's path, or null when no video was recorded. */
    public String getVideoPath() {
        return mVideoPath;
    }
}
