/*
 * Collects sign-up input and a profile picture for a new account. The fragment keeps one path in
 * the cache directory for the profile image. Picking a gallery image passes that path to
 * Utilities.doCrop, and cropImage reloads the button background from the file. The owning code
 * calls getAccountInfo to validate the fields and copy them into an AVUser. It calls
 * getProfileImagePath to learn whether an image file exists, and deleteTmpFiles to remove it.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;

import java.io.File;

public class AccountFragment extends Fragment
{
  private EditText userNameEdit;
  private EditText passwordEdit;
  private EditText confirmPasswordEdit;

  private EditText emailEdit;
  private EditText ageEdit;
  private EditText heightEdit;
  private EditText weightEdit;

  /**
   * Request codes for startActivityForResult; onActivityResult treats PICK_FROM_CAMERA and
   * PICK_FROM_FILE alike.
   */
  private static final int PICK_FROM_CAMERA = 1;
  private static final int CROP_FROM_CAMERA = 2;
  private static final int PICK_FROM_FILE = 3;
  private static final int CROP_FROM_FILE = 4;

  private Button imageButton;

  /**
   * Absolute path of the profile image file. It is written to the saved state, so a recreated
   * fragment keeps using the same file.
   */
  private String mImageFilePath;

  public static AccountFragment newInstance()
  {
    AccountFragment fragment = new AccountFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps these fields when the activity is recreated for a configuration
    // change.
    setRetainInstance(true);

    if (savedInstanceState != null)
      mImageFilePath = savedInstanceState.getString("ImagePath");
    else
    {
      String outputDir = Utilities.getCacheDir(getActivity());
      // The file name is fixed, so every new pick overwrites the same file.
      mImageFilePath = outputDir + "/" + "ProfileImage.png";
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("ImagePath", mImageFilePath);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_account, container, false);

    userNameEdit = (EditText) rootView.findViewById(R.id.userNameEditText);
    passwordEdit = (EditText) rootView.findViewById(R.id.passwordEditText);
    confirmPasswordEdit = (EditText) rootView.findViewById(R.id.confirmPassEditText);

    emailEdit = (EditText) rootView.findViewById(R.id.emailEditText);
    ageEdit = (EditText) rootView.findViewById(R.id.ageEditText);
    heightEdit = (EditText) rootView.findViewById(R.id.heightEditText);
    weightEdit = (EditText) rootView.findViewById(R.id.weightEditText);

    imageButton = (Button) rootView.findViewById(R.id.imageButton);
    imageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(Intent.createChooser(intent,
                               getResources().getString(R.string.title_select_action)), PICK_FROM_FILE);
      }
    });

    Bitmap photo;
    // decodeFile returns null while no image has been written, and the button then keeps its
    // layout background.
    photo = BitmapFactory.decodeFile(mImageFilePath);
    if (photo != null)
      imageButton.setBackgroundDrawable(new BitmapDrawable(photo));

    return rootView;
  }

  public void deleteTmpFiles()
  {
    File imageFile = new File(mImageFilePath);
    if (imageFile.exists())
      imageFile.delete();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // A cancelled or failed pick returns early, and any earlier image stays in place.
    if (resultCode != Activity.RESULT_OK)
      return;

    switch (requestCode)
    {
      case PICK_FROM_CAMERA:
      case PICK_FROM_FILE:
        // The picked image's result intent and the target path go to Utilities.doCrop, together
        // with this fragment.
        Utilities.doCrop(data, mImageFilePath, this);

        break;

      default:
        break;
    }
  }

  public void cropImage()
  {
    Bitmap photo;
    photo = BitmapFactory.decodeFile(mImageFilePath);
    imageButton.setBackgroundDrawable(new BitmapDrawable(photo));
  }

  public String getProfileImagePath()
  {
    File imageFile = new File(mImageFilePath);
    // Null means no file exists at the path, so callers can tell that no picture was chosen.
    if (imageFile.exists())
      return mImageFilePath;
    else
      return null;
  }
  /**
   * Get user's input data for registration
   * @param newUser The user that receives the input data
   * @return true if the input is valid and has been stored in newUser
   */
  public boolean getAccountInfo(AVUser newUser)
  {
    // Fields are checked in the order user name, password, confirmation, email, then the numbers.
    // Only the first failing field gets an error and focus, and the fields after it are not
    // checked.
    boolean isValid = false;

    String userName = userNameEdit.getText().toString();
    if (TextUtils.isEmpty(userName))
    {
      userNameEdit.setError(getString(R.string.error_field_required));
      userNameEdit.requestFocus();
    }
    else
    {
      String password = passwordEdit.getText().toString();
      if (TextUtils.isEmpty(password))
      {
        passwordEdit.setError(getString(R.string.error_field_required));
        passwordEdit.requestFocus();
      }
      else if (password.length() < 6)
      {
        // Passwords shorter than six characters are rejected; for example "abc12" has length 5.
        passwordEdit.setError(getString(R.string.error_invalid_password));
        passwordEdit.requestFocus();
      }
      else
      {
        String confirmPassword = confirmPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(confirmPassword))
        {
          confirmPasswordEdit.setError(getString(R.string.error_field_required));
          confirmPasswordEdit.requestFocus();
        }
        else if (password.compareTo(confirmPassword) != 0)
        {
          // compareTo returns nonzero unless both strings are exactly equal, so the comparison is
          // case-sensitive.
          confirmPasswordEdit.setError(getString(R.string.error_password_not_match));
          confirmPasswordEdit.requestFocus();
        }
        else
        {
          String emailAddress = emailEdit.getText().toString();
          if (TextUtils.isEmpty(emailAddress))
          {
            emailEdit.setError(getString(R.string.error_field_required));
            emailEdit.requestFocus();
          }
          else if (!AVUtils.checkEmailAddress(emailAddress))
          {
            emailEdit.setError(getString(R.string.error_invalid_email));
            emailEdit.requestFocus();
          }
          else
          {
            // newUser changes only after the required fields pass. A later number error still
            // leaves these three values set while false is returned.
            newUser.setUsername(userName);
            newUser.setPassword(password);
            newUser.setEmail(emailAddress);

            // Age, height and weight are optional and stored only when filled in. Integer.valueOf
            // accepts whole numbers only; a field it can't read gets an error and the input is invalid.
            EditText numberEdit = ageEdit;
            try
            {
              String value = ageEdit.getText().toString();
              if (!TextUtils.isEmpty(value))
                newUser.put("Age", Integer.valueOf(value));

              // numberEdit follows the field being parsed, so the catch marks the right one. For
              // example, a height of "1.8" throws here, and height gets the error while Age may
              // already be stored.
              numberEdit = heightEdit;
              value = heightEdit.getText().toString();
              if (!TextUtils.isEmpty(value))
                newUser.put("Height", Integer.valueOf(value));

              numberEdit = weightEdit;
              value = weightEdit.getText().toString();
              if (!TextUtils.isEmpty(value))
                newUser.put("Weight", Integer.valueOf(value));

              // Reached only when every filled numeric field parsed as a whole number.
              isValid = true;
            }
            catch (NumberFormatException e)
            {
              numberEdit.setError(getString(R.string.error_not_number));
              numberEdit.requestFocus();
            }
          }
        }
      }
    }

    return isValid;
  }
}
