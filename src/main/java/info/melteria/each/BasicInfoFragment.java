/*
 * Shows three radio groups and, when saveSexualOrientation is called, turns each group's checked
 * button into its position among the group's children and stores the matching enum value on the
 * shared UserInfo instance. The groups are looked up once in onCreateView, so saving needs the
 * fragment's view to have been created first.
 */
package info.melteria.each;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

/**
 * Registration page for the psychological gender, the sexual orientation and the target gender.
 * The buttons of each group follow the order of the values of UserInfo.Gender and
 * UserInfo.SexualOrientation.
 */
public class BasicInfoFragment extends Fragment {

    private RadioGroup mGenderGroup;
    private RadioGroup mOrientationGroup;
    private RadioGroup mTargetGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_basic_info, container, false);
        mGenderGroup = (RadioGroup) rootView.findViewById(R.id.genderGroup);
        mOrientationGroup = (RadioGroup) rootView.findViewById(R.id.orientationGroup);
        mTargetGroup = (RadioGroup) rootView.findViewById(R.id.targetGenderGroup);
        return rootView;
    }

    /** Writes the checked choices into UserInfo. */
    public void saveSexualOrientation() {
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.psychologicalGender = UserInfo.Gender.valueOf(checkedIndex(mGenderGroup));
        userInfo.sexualOrientation = UserInfo.SexualOrientation.valueOf(checkedIndex(mOrientationGroup));
        userInfo.targetGender = UserInfo.Gender.valueOf(checkedIndex(mTargetGroup));
    }

    /**
     * The checked id is resolved to the view inside the group and then to that view's child index,
     * so every child counts: any non-button child placed before the buttons shifts each value by
     * one.
     */
    private static int checkedIndex(RadioGroup group) {
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }
}
