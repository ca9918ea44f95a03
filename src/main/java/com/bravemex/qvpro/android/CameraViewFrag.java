/*
 * Shows one cell of a camera grid: a live image with a status line and, as the focus view, a name
 * bar with resolution and snapshot buttons. The view and cell IDs arrive through newInstance's
 * arguments, and onCreate looks up the camera configured for that cell. A null result leaves the
 * cell unconfigured, showing a hint. onResume and onPause start and stop the stream through
 * CameraControl, which calls back cameraStateChanged and updateUI. Taps, long presses, drops and
 * the context menu pass grid changes to MainActivity and MyApplication, and the snapshot button
 * shares the last frame as a JPEG.
 */
package com.bravemex.qvpro.android;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsinthesky.qvisapi.QVISConnection;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class CameraViewFrag extends Fragment implements CameraControl.ICameraStreamDelegate
{
    private static final String VIEW_ID = "viewid";
    private static final String CELL_ID = "cellid";

    static final int WRITE_EXTERNAL_CAPTURE = 645;

    private static final int REMOVE_CAMERA = 1;

    /**
     * Read in onCreateView, so it takes effect there only if it is set before the view is built.
     * In focus mode the menu and hint are hidden, the focus controls are shown, and taps and drops
     * are ignored.
     */
    public boolean IsFocusView = false;
    /**
     * True once onCreate found a camera config for this cell.
     */
    public boolean IsConfigured = false;

    /**
     * Index of the cell within the view; it stays -1 until onCreate reads the arguments.
     */
    public int m_cellID = -1;

    private int m_viewID = -1;
    private int m_onScreenPageID = 0;

    private JSONObject m_camera;

    /**
     * Placement kept by setGridPosition and applied in onCreateView, so it can be set before the
     * view exists.
     */
    private GridLayout.LayoutParams m_gridParams;

    /**
     * Absolute time to seek to once the stream reports Started. Any value of 0 or below means
     * there is nothing to seek to, and cameraStateChanged resets it to -1 after one use.
     */
    private long m_startPlaybackTime = -1;

    /**
     * The last frame drawn. sendCapture shares it, and while it is null a starting stream shows
     * Connecting.
     */
    private Bitmap m_lastFrame;

    private View m_root;
    private ImageView m_image;
    private TextView m_status;
    private TextView m_hint;
    private LinearLayout m_bar;
    private TextView m_name;
    private ImageButton m_menu;
    private LinearLayout m_focusControls;
    private Button m_resolution;
    private ImageButton m_snapshot;

    public static CameraViewFrag newInstance(int viewId, int cellId)
    {
        CameraViewFrag fragment = new CameraViewFrag();
        Bundle args = new Bundle();
        args.putInt(VIEW_ID, viewId);
        args.putInt(CELL_ID, cellId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_viewID = getArguments().getInt(VIEW_ID);
        m_cellID = getArguments().getInt(CELL_ID);

        m_camera = MyApplication.getApplication().getConfigForCell(m_viewID, m_cellID);
        if (m_camera != null) IsConfigured = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_root = inflater.inflate(R.layout.fragment_camera_view, container, false);
        m_root.setTag(getTag());
        if (m_gridParams != null) m_root.setLayoutParams(m_gridParams);

        m_image         = (ImageView) m_root.findViewById(R.id.camera_image);
        m_status        = (TextView) m_root.findViewById(R.id.camera_status);
        m_hint          = (TextView) m_root.findViewById(R.id.camera_hint);
        m_bar           = (LinearLayout) m_root.findViewById(R.id.camera_name_bar);
        m_name          = (TextView) m_root.findViewById(R.id.camera_name);
        m_menu          = (ImageButton) m_root.findViewById(R.id.camera_menu);
        m_focusControls = (LinearLayout) m_root.findViewById(R.id.camera_focus_controls);
        m_resolution    = (Button) m_root.findViewById(R.id.camera_resolution);
        m_snapshot      = (ImageButton) m_root.findViewById(R.id.camera_snapshot);

        // The menu button carries the fragment tag, which onContextItemSelected compares with
        // MainActivity's FragmentTagForContextMenu.
        m_menu.setTag(getTag());
        m_menu.setVisibility(IsFocusView ? View.GONE : View.VISIBLE);
        registerForContextMenu(m_menu);
        // registerForContextMenu makes the button long-clickable; turning that off stops a long
        // press on it from opening the menu.
        m_menu.setLongClickable(false);

        if (m_camera != null)
        {
            try
            {
                // getString throws when the cached name is missing; the catch then leaves the name
                // view as the layout set it.
                m_name.setText(m_camera.getString(MyApplication.CACHED_NAME));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The bar is shown only for a configured focus view, and the hint only for an unconfigured
        // grid cell.
        m_bar.setVisibility(IsConfigured && IsFocusView ? View.VISIBLE : View.GONE);
        m_hint.setVisibility(IsConfigured || IsFocusView ? View.GONE : View.VISIBLE);
        m_focusControls.setVisibility(IsFocusView ? View.VISIBLE : View.GONE);

        m_root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Focus views, and hosts other than MainActivity, ignore taps. A configured cell
                // opens its camera in focus, and an empty cell asks MainActivity to get a device
                // for this cell.
                if (IsFocusView || !(getActivity() instanceof MainActivity)) return;

                MainActivity main = (MainActivity) getActivity();
                if (IsConfigured)
                {
                    main.showCameraFocus(getDeviceId(), CameraViewFrag.this, getId(), m_viewID, m_cellID);
                }
                else
                {
                    main.getDeviceForFragment(getTag(), m_cellID);
                }
            }
        });

        m_root.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Only configured grid cells start MainActivity's swap handling; returning false
                // otherwise leaves the long press unconsumed.
                if (IsConfigured && !IsFocusView && getActivity() instanceof MainActivity)
                {
                    ((MainActivity) getActivity()).doLongPress(v, m_cellID, "swap");
                    return true;
                }
                return false;
            }
        });

        m_root.setOnDragListener(new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                if (IsFocusView || !(getActivity() instanceof MainActivity)) return false;

                // Only a drop acts. Returning true for the other actions, including
                // ACTION_DRAG_STARTED, keeps this view receiving the rest of the drag, as Android
                // requires.
                if (event.getAction() == DragEvent.ACTION_DROP)
                {
                    ClipData clip = event.getClipData();
                    Intent intent = clip.getItemAt(0).getIntent();
                    if (intent != null)
                    {
                        int sourceCell = intent.getIntExtra("cellid", -1);
                        // The source cell comes from the clip intent's "cellid" extra; a missing
                        // extra (-1) or a drop on the same cell does nothing. For example,
                        // dropping cell 2 onto cell 0 swaps cells 2 and 0 of this view, then
                        // rebuilds the adapter.
                        if (sourceCell != -1 && sourceCell != m_cellID)
                        {
                            MyApplication.getApplication().swapCells(sourceCell, m_cellID, m_viewID);
                            ((MainActivity) getActivity()).resetAdapter();
                        }
                    }
                }
                return true;
            }
        });

        m_resolution.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (m_camera == null) return;
                // updateUI runs right after the toggle so that the HD/SD label follows the
                // controller's new state.
                CameraControl.getInstance().controllerFor(m_camera).toggleResolution();
                updateUI();
            }
        });

        m_snapshot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();
                // Without the write permission no capture is taken now. The request code
                // WRITE_EXTERNAL_CAPTURE lets the permission result be matched to this button.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    sendCapture();
                }
                else
                {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_CAPTURE);
                }
            }
        });

        return m_root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Streams run only between resume and pause, and an unconfigured cell starts none.
        if (m_camera != null) CameraControl.getInstance().startReceivingStream(this, m_camera);
    }

    @Override
    public void onPause()
    {
        if (m_camera != null) CameraControl.getInstance().stopReceivingStream(this, m_camera);
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, REMOVE_CAMERA, 0, "Remove camera");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == REMOVE_CAMERA && getActivity() instanceof MainActivity)
        {
            MainActivity main = (MainActivity) getActivity();
            // Every fragment receives the selected item. Only the one whose tag MainActivity
            // recorded removes its camera, and the others pass the item to super.
            if (getTag() != null && getTag().equals(main.FragmentTagForContextMenu))
            {
                MyApplication.getApplication().removeCameraFromView(m_viewID, m_cellID);
                main.resetAdapter();
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void cameraStateChanged(CameraControl.CameraController controller)
    {
        // Callbacks that arrive before onCreateView has built the views are ignored.
        if (m_root == null) return;

        // Only a frame from the last 2000 ms replaces the image; when there is none, the previous
        // frame stays on screen.
        Bitmap frame = controller.currentFrameInLastMS(2000);
        if (frame != null)
        {
            m_lastFrame = frame;
            m_image.setImageBitmap(frame);
        }

        CameraControl.CameraStreamState state = controller.getState();

        // The pending time is cleared before playbackAbsoluteTime runs, so later Started callbacks
        // don't seek again.
        if (state == CameraControl.CameraStreamState.Started && m_startPlaybackTime > 0)
        {
            long from = m_startPlaybackTime;
            m_startPlaybackTime = -1;
            controller.playbackAbsoluteTime(from);
        }

        // The status is chosen in order: a bad password, then any error, then Connecting, but only
        // while starting with no frame drawn yet. Otherwise it is hidden, so a restart after the
        // first frame shows the old image with no label.
        String status = null;
        if (controller.hasBadPassword())
        {
            status = "Wrong password";
        }
        else if (controller.hasError())
        {
            status = "No picture";
        }
        else if (state == CameraControl.CameraStreamState.Starting && m_lastFrame == null)
        {
            status = "Connecting\u2026";
        }

        if (status != null)
        {
            m_status.setText(status);
            m_status.setVisibility(View.VISIBLE);
        }
        else
        {
            m_status.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateUI()
    {
        if (m_root == null || m_camera == null) return;
        m_resolution.setText(CameraControl.getInstance().controllerFor(m_camera).isHD() ? "HD" : "SD");
    }

    public void setGridPosition(int column, int row, int rowSpan, int columnSpan)
    {
        // Both specs carry weight 1 and the size is set to 0, so GridLayout shares space by
        // weight. When every cell is placed this way, a cell spanning 2 of 4 columns gets half the
        // width.
        m_gridParams = new GridLayout.LayoutParams(GridLayout.spec(row, rowSpan, 1f), GridLayout.spec(column, columnSpan, 1f));
        m_gridParams.width = 0;
        m_gridParams.height = 0;
    }

    public int getViewId()
    {
        return m_viewID;
    }

    public String getDeviceId()
    {
        // Null when the cell has no camera, or when the camera has no device ID.
        return m_camera == null ? null : m_camera.optString(MyApplication.DEVICE_ID, null);
    }

    public String getGuid()
    {
        return m_camera == null ? null : m_camera.optString(MyApplication.ID, null);
    }

    public boolean isPlaybackAllowed()
    {
        // Only devices of the XM type are refused playback.
        return MyApplication.getApplication().getDeviceType(getDeviceId()) != QVISConnection.NvrSessionType.XM;
    }

    public void setOnScreenPageID(int pageID)
    {
        m_onScreenPageID = pageID;
    }

    public void showBar()
    {
        // The bar appears only once the view exists and only for a configured cell; hideBar needs
        // only the view.
        if (m_bar != null && IsConfigured) m_bar.setVisibility(View.VISIBLE);
    }

    public void hideBar()
    {
        if (m_bar != null) m_bar.setVisibility(View.GONE);
    }

    public void setStartPlaybackOnCreationTime(long time)
    {
        m_startPlaybackTime = time;
    }

    public void sendCapture()
    {
        // With no frame received yet, there is nothing to share.
        if (m_lastFrame == null) return;

        // The JPEG goes into a qvpro folder under the public Downloads directory. Its name carries
        // the current time in milliseconds, so captures taken at different moments get different
        // files.
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dirLocation = new File(sdCard.getAbsolutePath() + "/qvpro/");
        if (!dirLocation.exists())
        {
            dirLocation.mkdirs();
        }
        File locationFile = new File(dirLocation, "qvpro-capture-" + System.currentTimeMillis() + ".jpg");
        try
        {
            FileOutputStream out = new FileOutputStream(locationFile);
            m_lastFrame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // The file is shared as a FileProvider content URI whose authority is the package name
        // plus ".provider"; the read-grant flag lets the chosen app open it.
        Uri fileUri = FileProvider.getUriForFile(MyApplication.getApplication(),
                MyApplication.getApplication().getPackageName() + ".provider",
                locationFile);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, "Share snapshot"));
    }
}
