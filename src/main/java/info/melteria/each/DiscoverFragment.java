/*
 * Builds a menu screen whose buttons open other screens: PrivateSpaceActivity directly, or
 * PublicHolderActivity with a FragmentMode extra of 4, 5 or 7. The business card is hidden for
 * heterosexual users and wired up only for everyone else. The exchange button opens nothing; it
 * shows a wait message and logs an analytics event.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.avos.avoscloud.AVAnalytics;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

public class DiscoverFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);

        Button privateSpace = (Button) rootView.findViewById(R.id.buttonPrivateSpace);
        privateSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens without extras, unlike the PublicHolderActivity buttons below.
                Intent intent = new Intent(getActivity(), PrivateSpaceActivity.class);
                startActivity(intent);
            }
        });

        // The same Button variable is reused for each later button lookup.
        Button button = (Button) rootView.findViewById(R.id.buttonActivity);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PublicHolderActivity.class);
                intent.putExtra("FragmentMode", 4);
                startActivity(intent);
            }
        });

        button = (Button) rootView.findViewById(R.id.buttonChannel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PublicHolderActivity.class);
                intent.putExtra("FragmentMode", 5);
                startActivity(intent);
            }
        });

        // Heterosexual users see no business card, so its button gets no listener; everyone else
        // can open mode 7.
        if (UserInfo.getInstance().sexualOrientation == UserInfo.SexualOrientation.Heterosexual) {
            CardView cardView = (CardView) rootView.findViewById(R.id.cardViewBusiness);
            cardView.setVisibility(View.GONE);
        } else {
            button = (Button) rootView.findViewById(R.id.buttonBusiness);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PublicHolderActivity.class);
                    intent.putExtra("FragmentMode", 7);
                    startActivity(intent);
                }
            });
        }

        button = (Button) rootView.findViewById(R.id.buttonExchange);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast uses the application context, and the click is counted under the
                // ClickExchange event.
                SuperToast.create(EachApplication.getInstance(), getText(R.string.message_wait_see), SuperToast.Duration.LONG, Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();
                AVAnalytics.onEvent(getActivity(), "ClickExchange");
            }
        });
        return rootView;
    }
}
