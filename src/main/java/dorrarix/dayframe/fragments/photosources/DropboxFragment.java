/*
 * Dropbox photo-source screen that shows either a sign-in button or the user's Dropbox photo
 * streams, depending on whether Dropbox is authenticated. The sign-in button pushes the Dropbox
 * client's login fragment onto the back stack. The photos view builds mPhotosStreams from the
 * subscribed Dropbox streams, with Camera Uploads at index 0. If no Camera Uploads stream is
 * subscribed, it looks one up asynchronously. Its add button opens a folder picker whose
 * selections become streams. mPhotosStreams is shared by the adapter's remove callback, the camera
 * lookup and the picker callback, and each change is pushed to mPhotosAdapter and followed by a
 * list-height recalculation.
 */
package dorrarix.dayframe.fragments.photosources;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.fragments.DropboxFolderListFragment;
import dorrarix.dayframe.fragments.FolderListFragment;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.dropbox.DropboxPhotostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.DropboxPhotos;
import dorrarix.photos.folder.model.Entry;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.dropbox.client2.DropboxAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows Dropbox source
 * 
 *
 */
public class DropboxFragment extends PhotosourceBaseFragment {

    /**
     * Filled in getPhotosView; its height is recomputed from its children after every change to
     * its items.
     */
    protected ListView mLvStreams;
    /**
     * The first user shown by setUserDetails; later fetches compare their display name against it.
     */
    protected User mUser;
    protected PhotostreamAdapter mPhotosAdapter;
    /**
     * Backing list of mPhotosAdapter; callbacks read this field, so replacing it in the picker
     * callback is seen by them too.
     */
    protected List<StreamWrapper> mPhotosStreams;
    /**
     * Assigned only when the sign-in button is clicked.
     */
    protected DropboxPhotos mDbxPhotos;
    
    
    public DropboxFragment() {
        // Passes false to the base constructor, the same as DropboxFragment(false).
        super(false);
    }

    public DropboxFragment(boolean showAsDetailFragment) {
        super(showAsDetailFragment);
    }
    
    public View getLoginView() {
        
        // Inflated with no parent; setViews attaches it through addView.
        View view = getInflater().inflate(R.layout.fragment_photo_source_login, null);
        
        FrameLayout fl = (FrameLayout) view.findViewById(R.id.login);
        TextView title = (TextView) view.findViewById(R.id.title);
        
        fl.setBackgroundResource(R.drawable.bg_btn_sign_in_dropbox);
        title.setText(getResources().getString(R.string.sign_in_to) + " " + getResources().getString(R.string.dropbox));
        
        fl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Gets the Dropbox client, builds a login fragment whose result goes to a
                // PhotosourceAuthListener for this fragment, and pushes it onto the back stack.
                PhotoAPIManager manager = PhotoAPIManager.getInstance(getApp());
                mDbxPhotos = manager.getDropbox();
                LoginFragment loginFragment = mDbxPhotos.createLoginFragment(getActivity(), new PhotosourceAuthListener(DropboxFragment.this));
                loginFragment.setLifeCycleListener(getLifecycleListener());
                getDfActivity().setFragmentWithBackStack(loginFragment, false);
            }
        });
        
        return view;
    }

    @Override
    public void setViews() {
        super.setViews();
        
        L.d("isAuthenticated(): %s", isAuthenticated());
        // The authentication state is read each time the views are built, so signing in or out
        // shows the other layout on the next setViews.
        if (!isAuthenticated()) {
            setHeader1Visibility(false);
            addView(getLoginView());
        } else {
            setHeader1Visibility(true);
            setUserDetails();
            addView(getPhotosView());
        }
    }
    
    /**
     * Returns null when photoStreams is null. The remove callback edits mPhotosStreams rather than
     * photoStreams, so callers pass that same list, as getPhotosView does.
     */
    public PhotostreamAdapter getPhotosAdapter(List<StreamWrapper> photoStreams, final ListView lvStreams) {
        PhotostreamAdapter photostreamAdapter = null;
        
        if (photoStreams != null) {
            
            photostreamAdapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, photoStreams, new RemoveStreamListener() {
                
                @Override
                public void onRemove(StreamWrapper stream) {
                    // A stream that is not in the list, such as one removed twice, changes
                    // nothing.
                    if (mPhotosStreams.contains(stream)) {
                        mPhotosStreams.remove(stream);
                        if (mPhotosAdapter != null) {
                            mPhotosAdapter.setItems(mPhotosStreams);
                            Util.setListViewHeightBasedOnChildren(lvStreams);
                        }
                    }

                }
            }, null);
        }
        
        return photostreamAdapter;
    }

    public View getPhotosView() {
        
        View photosView = getBaseView(getString(R.string.photos));

        // The base view's third header is hidden, and its add button is shown for picking folders.
        View view = photosView.findViewById(R.id.header_3);
        view.setVisibility(View.GONE);
        
        
        ImageButton addBtn = (ImageButton) photosView.findViewById(R.id.add_btn);
        addBtn.setVisibility(View.VISIBLE);
        
        mLvStreams = (ListView) photosView.findViewById(R.id.photo_stream_list);
        mPhotosStreams = new ArrayList<StreamWrapper>();
        
        // Only subscribed streams of the Dropbox stream type are listed.
        List<Photostream> subscribedStreams = getStreams("DropboxPhotostream");
        boolean isCamUploadPresent = false;
        
        if (subscribedStreams != null) {
        for (Photostream stream : subscribedStreams) {
        	// Camera Uploads is matched by its name, ignoring case, and inserted at index 0; other
        	// streams are appended in order. For example, [A, Camera Uploads, B] becomes [Camera
        	// Uploads, A, B].
        	if (stream.getNameResource(getActivity()).equalsIgnoreCase("Camera Uploads")) {
        		isCamUploadPresent = true;
        		mPhotosStreams.add(0, getStreamWrapper(stream, false, false));
        	} else {
        		mPhotosStreams.add(getStreamWrapper(stream, false, true));
        	}
        }
        }
        
        mPhotosAdapter = getPhotosAdapter(mPhotosStreams, mLvStreams);

        mLvStreams.setAdapter(mPhotosAdapter);
        Util.setListViewHeightBasedOnChildren(mLvStreams);
        
        // With no Camera Uploads subscribed, a default Dropbox stream built from getJson(null)
        // asks for the camera-upload folder, and a found folder is inserted at index 0.
        if (!isCamUploadPresent) {
            try {
                DropboxPhotostream dropboxPhotosStream = (DropboxPhotostream) PhotostreamFactory.createPhotostream(getApp(), DropboxPhotostream.getJson(null));
                dropboxPhotosStream.getCameraUpload(new DropboxPhotostream.OnCameraUploadListener() {
                    
                    @Override
                    public void onResult(DropboxAPI.Entry camera) {
                        if (camera != null) {
                            try {
                                Photostream stream = PhotostreamFactory.createPhotostream(getApp(), DropboxPhotostream.getJson(camera.path));
                                // Compared through StreamWrapper equality, so a Camera Uploads
                                // stream already listed is not added again.
                                if (!mPhotosStreams.contains(getStreamWrapper(stream, false, false))) {
                                    mPhotosStreams.add(0, getStreamWrapper(stream, false, false));
                                    // The list is updated even when the fragment has no activity,
                                    // but then the adapter and list height are not refreshed. The
                                    // adapter update is posted with runOnUiThread so view changes
                                    // happen on the UI thread.
                                    Activity a = getFragmentActivity();
                                    if (a != null) {
                                        a.runOnUiThread(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                mPhotosAdapter.setItems(mPhotosStreams);
                                                L.d("mPhotosStreams.size(): %d", mPhotosStreams.size());
                                                Util.setListViewHeightBasedOnChildren(mLvStreams);
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
            
        }
        
        addBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Collects the folder paths of the listed Dropbox streams and gives them to the
                // picker as already added.
                List<String> added = new ArrayList<String>();
                
                for (StreamWrapper wrapper : mPhotosStreams) {
                    if (wrapper.stream instanceof DropboxPhotostream) {
                        String path = ((DropboxPhotostream) wrapper.stream).getFolderPath();
                        added.add(path);
                    }
                }
                
                // The app is captured here and used when the picker later returns its selections.
                final PhotoApp app = getApp();
                
                DropboxFolderListFragment folderListFragment = new DropboxFolderListFragment(added, new FolderListFragment.OnFolderSelected() {
                    
                    @Override
                    public void onSelected(List<Entry> selected) {
                        try {
                            for(Entry entry : selected) {
                                Photostream stream = PhotostreamFactory.createPhotostream(app, DropboxPhotostream.getJson(entry.getPath()));
                                // A folder not yet listed is added and activated. One already
                                // listed is activated and loaded with 0 instead.
                                if (!mPhotosStreams.contains(getStreamWrapper(stream, false, true))) {
                                    addActivateStream(stream);
                                } else {
                                    activateStreamAndLoad(stream, 0);
                                }
                                
                                // Keep the camera uploads stream at the top when it exists
                                int camUploadOffset = DropboxPhotostream.isCamUploadAvailable() ? 1 : 0;
                                
                                // addAndSort returns a new list, which replaces the field. The
                                // remove callback and camera lookup read the field, so they see
                                // the new list.
                                mPhotosStreams = addAndSort(mPhotosStreams, getStreamWrapper(stream, false, true), camUploadOffset);
                                
                                mPhotosAdapter.setItems(mPhotosStreams);
                            }
                            // If one entry throws, the rest of the selection is skipped. Entries
                            // handled before it stay in the list and adapter, but the height is
                            // not recalculated.
                            Util.setListViewHeightBasedOnChildren(mLvStreams);
                        } catch (Exception e) {
                            ExceptionLogger.log(e); 
                            e.printStackTrace();
                        }
                    }
                });
                
                ((DayFrameMenuActivity)getActivity()).setFragmentWithBackStack(folderListFragment, false);
            }
        });
        return  photosView;
    }

    @Override
    public PhotoSource getPhotosource() {
        return PhotoSource.Dropbox;
    }

    @Override
    public boolean isAuthenticated() {
        // Checked through Photostream on every call rather than cached in this fragment.
        return Photostream.isAuthenticated(getPhotosource(), getApp());
    }

    @Override
    public void updateActionBar() {
        getDfActivity().updateActionBar(R.string.dropbox, null, R.drawable.ic_social_dropbox);
    }

    @Override
    public void logout() {
        // Streams are removed only if the photos view was built, since mPhotosStreams is null
        // until then.
        DropboxPhotostream.logOut(getApp());
        if (mPhotosStreams != null)
            removeStreams(mPhotosStreams);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        
        
        // Signed-in users get a background refresh of their Dropbox details.
        if (isAuthenticated()) {
            
            PhotoAPIManager manager = PhotoAPIManager.getInstance(getApp());
            final DropboxPhotos dropbox = manager.getDropbox();
            
            dropbox.processUserDetail(new AuthorizeListener() {
                
                @Override
                public void onSuccess(boolean success) {
                    
                    // Refreshes only after a user has been shown and the fetched display name
                    // differs from it. The UI update is posted to the UI thread, and skipped if
                    // the fragment has no activity.
                    if (mUser != null && !TextUtils.equals(mUser.fullName, dropbox.getUser().displayName)) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    setUserDetails();
                                }
                            });
                        }
                    }
                }
                
                @Override
                public void onFailure(int type, String reason, Exception e) {
                    
                }
            }, null);
        }
    }
    
    public void setUserDetails() {
        
        // Does nothing until the parent view exists. The name comes from the stored Dropbox user,
        // and the secondary line is hidden.
        if (getParentView() != null) {
            User user = DropboxPhotostream.getUser(getApp());
            
            TextView primaryId = (TextView) getParentView().findViewById(R.id.primaryId);
            TextView secondaryId = (TextView) getParentView().findViewById(R.id.secondaryId);
            primaryId.setText(user.fullName);
            secondaryId.setVisibility(View.GONE);
            
            // mUser keeps the first user shown, so later calls update the text but not this
            // reference.
            if (mUser == null) mUser = user;
        }
    }
    
}
