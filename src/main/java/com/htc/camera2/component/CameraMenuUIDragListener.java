/*
 * Drag listener that drives drag-to-reorder and drag-to-delete in the camera menu by reading and
 * writing drag fields on the shared CameraMenuUI: mDragPosition, mDropPosition, m_DragState,
 * m_IsAnimationFilter and m_IsHandleDropEvent. One instance can serve the view pager, the trash
 * bin container and the left and right toggle buttons, and each branch tells them apart by view
 * id. Item moves are not done here; they are posted to CameraMenuUI as message 10002 carrying a
 * {from, to} position pair. Drag start clears the drop-handled flag, and either a drop or, failing
 * that, the drag end sets it again.
 */
package com.htc.camera2.component;

import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainPhotoCaptureMode;
import com.htc.camera2.capturemode.MainVideoCaptureMode;
import com.htc.camera2.widget.ColorMultiplyImageView;
import com.htc.camera2.widget.ColorMultiplyTextView;

import java.util.List;

class CameraMenuUIDragListener implements View.OnDragListener
{
    CameraMenuUIDragListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Every handled action returns true, including the early return in ACTION_DRAG_LOCATION;
        // only unrecognised actions return false.
        boolean result = true;
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (event.getAction())
        {
            case DragEvent.ACTION_DRAG_STARTED:
            {
                // The long-pressed item's view is made invisible while it is dragged, and the
                // reference is cleared.
                cameraMenuUI.shinkMenuViewPager();

                if(cameraMenuUI.m_CurrentLongPressedView != null)
                {
                    cameraMenuUI.m_CurrentLongPressedView.setVisibility(View.INVISIBLE);
                    cameraMenuUI.m_CurrentLongPressedView = null;
                }
                // A drag counts as a reorder until a drop on the trash bin changes the state.
                cameraMenuUI.m_DragState = CameraMenuUI.DragState.DRAG_TO_REORDER;

                LOG.V( cameraMenuUI.TAG, "start drag (x: "+x+" ,y: "+y+"), position: " + cameraMenuUI.pointToViewPosition(x, y, true));
                // Only a drag that starts on the view pager with a valid drag position can show
                // the delete target; clearing m_IsHandleDropEvent lets ACTION_DRAG_ENDED tell
                // whether any drop was handled.
                if(v.getId() == R.id.camera_menu_viewpager && cameraMenuUI.mDragPosition >= 0)
                {
                    cameraMenuUI.m_IsHandleDropEvent = false;

                    List<CaptureMode> captureModeList = cameraMenuUI.m_captureModeManager.captureModeList.getValue();
                    // Looks up the capture mode whose name matches the dragged menu item; the loop
                    // stops at the first match whether or not the delete target is then shown.
                    for(int i = 0; i < captureModeList.size(); i++)
                    {
                        CaptureMode captureMode = captureModeList.get(i);
                        if(!captureMode.getName().equals(((CameraMenuUI.MenuItem)cameraMenuUI.m_CameraMenuViewPagerAdapter.getItem(cameraMenuUI.mDragPosition)).mItemName))
                            continue;
                        // The delete target stays hidden when at most one mode exists, in service
                        // mode, for non-user-defined main camera, photo or video modes, or when
                        // the simple camera flag is set.
                        if(captureModeList.size() <= 1 || cameraMenuUI.getCameraActivity().isServiceMode() || !captureMode.isUserDefined() && ((captureMode instanceof MainCameraCaptureMode) || (captureMode instanceof MainPhotoCaptureMode) || (captureMode instanceof MainVideoCaptureMode)) || cameraMenuUI.m_SimpleCameraFlag)
                            break;
                        ((ColorMultiplyImageView)cameraMenuUI.m_DeleteIconContainer.findViewById(R.id.delete_icon)).applyColorMultiplication(false);
                        ((ColorMultiplyTextView)cameraMenuUI.m_DeleteIconContainer.findViewById(R.id.select_capture_mode)).applyColorMultiplication(false);
                        ((ColorMultiplyTextView)cameraMenuUI.m_DeleteIconContainer.findViewById(R.id.select_capture_mode)).setAutoResizeText();
                        // With colour multiplication off, as ACTION_DRAG_EXITED leaves it, the
                        // delete target is rotated to the current UI rotation and then shown.
                        cameraMenuUI.rotateView(cameraMenuUI.m_DeleteIconContainer, cameraMenuUI.getUIRotation(), 0);
                        cameraMenuUI.showUI(cameraMenuUI.m_DeleteIconContainer, true, false);
                        break;
                    }
                }
            }
            break;

            case DragEvent.ACTION_DRAG_LOCATION:
            {
                // Maps the drag point to a menu item position.
                int targetPosition = cameraMenuUI.pointToViewPosition(x, y, false);

                LOG.V( cameraMenuUI.TAG, "location estimate (x: "+x+" ,y: "+y+"), " +
                        "position: " + targetPosition + " m_IsAnimating: " + cameraMenuUI.m_IsAnimating);

                if(v.getId() == R.id.camera_menu_viewpager)
                {
                    // Notice the animation is running for now
                    if(cameraMenuUI.m_IsAnimating) break;
                    // When the point is on no item (INVALID_POINTER_ID or 99), the nearest item is
                    // used instead; if there is none, the event is dropped but still reports true.
                    if(targetPosition == MotionEvent.INVALID_POINTER_ID || targetPosition == 99)
                    {
                        targetPosition = cameraMenuUI.getNearestViewPosition(x, y, false);

                        if(targetPosition == MotionEvent.INVALID_POINTER_ID)
                            return result;
                    }

                    LOG.V( cameraMenuUI.TAG, "previous drag location: " + cameraMenuUI.mDragPosition + " mDropPosition: " + cameraMenuUI.mDropPosition + " current location: " + targetPosition);

                    // Moves are filtered: with m_IsAnimationFilter clear, a new target posts 10002
                    // with {drag, target} after 400 ms and records it as mDropPosition. With the
                    // filter set, a further change only cancels pending 10002 messages and clears
                    // the flag. Example: drop 2, target 3 posts (2,3); target 4 next cancels and
                    // leaves mDropPosition at 3; another event at 4 then posts (2,4).
                    if (cameraMenuUI.mDropPosition != targetPosition) {
                        if (cameraMenuUI.m_IsAnimationFilter) {
                            cameraMenuUI.m_IsAnimationFilter = false;
                            cameraMenuUI.removeMessages(cameraMenuUI, 10002);
                            break;
                        }

                        cameraMenuUI.m_IsAnimationFilter = true;
                        cameraMenuUI.sendMessage(cameraMenuUI, 10002, 0, 0, new Object[]{cameraMenuUI.mDragPosition, targetPosition}, 400L);
                        cameraMenuUI.mDropPosition = targetPosition;
                    }
                }
            }
            break;

            case DragEvent.ACTION_DROP:
                LOG.V( cameraMenuUI.TAG, "drop position: " + cameraMenuUI.mDropPosition);
                // A drop counts as a reorder unless it lands on the trash bin, and any delayed
                // move still pending is cancelled first.
                cameraMenuUI.m_DragState = CameraMenuUI.DragState.DROP_TO_REORDER;
                cameraMenuUI.m_IsAnimationFilter = false;
                cameraMenuUI.removeMessages(cameraMenuUI, 10002);

                // Dropping on the trash bin deletes the dragged item unless the simple camera flag
                // is set: the item leaves the pager adapter, the capture mode list and page
                // indicator are refreshed, and then the matching capture mode is deleted from the
                // manager.
                if(v.getId() == R.id.trash_bin_container && cameraMenuUI.mDragPosition >= 0 && !CameraMenuUI.m_SimpleCameraFlag)
                {
                    cameraMenuUI.m_DragState = CameraMenuUI.DragState.DROP_TO_DELETE;
                    // The dragged item is read from the adapter before it is deleted there.
                    CameraMenuUI.MenuItem dragMenuItem = (CameraMenuUI.MenuItem) cameraMenuUI.m_CameraMenuViewPagerAdapter.getItem(cameraMenuUI.mDragPosition);

                    CaptureMode dragCaptureMode = null;
                    List<CaptureMode> captureModeList = cameraMenuUI.m_captureModeManager.captureModeList.getValue();
                    for(int i = 0; i < captureModeList.size(); i++)
                    {
                        if(captureModeList.get(i).getName().equals(dragMenuItem.mItemName))
                        {
                            dragCaptureMode = captureModeList.get(i);
                            break;
                        }
                    }

                    // Sets the drop position equal to the drag position, the value the no-move
                    // branches below also use.
                    cameraMenuUI.mDropPosition = cameraMenuUI.mDragPosition;
                    // Remove item from the view pager
                    cameraMenuUI.m_CameraMenuViewPagerAdapter.deleteItem(dragMenuItem);
                    cameraMenuUI.m_CameraMenuViewPagerAdapter.notifyDataSetChanged();

                    cameraMenuUI.updateCaptureModes();
                    cameraMenuUI.updatePageIndicatorState();

                    // Remove capture mode from the capture mode manager
                    cameraMenuUI.m_captureModeManager.deleteCaptureMode(dragCaptureMode);
                }
                else if(v.getId() == R.id.camera_menu_viewpager)
                {
                    // If mDropPosition is INVALID_POINTER_ID, for example after entering a toggle
                    // button, the item is put back at its own position; otherwise the last
                    // recorded target is applied with no delay.
                    if(cameraMenuUI.mDropPosition == MotionEvent.INVALID_POINTER_ID)
                    {
                        cameraMenuUI.mDropPosition = cameraMenuUI.mDragPosition;
                        cameraMenuUI.sendMessage(cameraMenuUI, 10002, 0, 0, new Object[]{cameraMenuUI.mDragPosition, cameraMenuUI.mDragPosition}, 0l);
                    }
                    else
                    {
                        cameraMenuUI.sendMessage(cameraMenuUI, 10002, 0, 0, new Object[]{cameraMenuUI.mDragPosition, cameraMenuUI.mDropPosition}, 0l);
                    }
                }
                else
                {
                    // A drop on any other view cancels pending toggle messages 10004 and 10005 and
                    // puts the item back at its drag position.
                    if(cameraMenuUI.hasMessages(cameraMenuUI, 10004))
                    {
                        cameraMenuUI.removeMessages(cameraMenuUI, 10004);
                    }
                    if(cameraMenuUI.hasMessages(cameraMenuUI, 10005))
                    {
                        cameraMenuUI.removeMessages(cameraMenuUI, 10005);
                    }
                    cameraMenuUI.mDropPosition = cameraMenuUI.mDragPosition;
                    cameraMenuUI.sendMessage(cameraMenuUI, 10002, 0, 0, new Object[]{cameraMenuUI.mDragPosition, cameraMenuUI.mDragPosition}, 0l);
                }
                // Marking the drop handled keeps ACTION_DRAG_ENDED from posting a second restore
                // message.
                cameraMenuUI.m_IsHandleDropEvent = true;
                cameraMenuUI.expendMenuViewPager();
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                result = true;
                LOG.V( cameraMenuUI.TAG, "drag end position x: "+x+" ,y: "+y+" mDragPosition: " + cameraMenuUI.mDragPosition + " mDropPosition: "+cameraMenuUI.mDropPosition);

                // The delete target is hidden at the end of every drag unless the simple camera
                // flag is set.
                if(!CameraMenuUI.m_SimpleCameraFlag)
                    cameraMenuUI.showUI(cameraMenuUI.m_DeleteIconContainer, false, false);

                // When no drop was handled, pending moves are cancelled and the item is restored
                // to its drag position with no delay.
                if(!cameraMenuUI.m_IsHandleDropEvent)
                {
                    cameraMenuUI.m_IsAnimationFilter = false;
                    cameraMenuUI.removeMessages(cameraMenuUI, 10002);
                    cameraMenuUI.mDropPosition = cameraMenuUI.mDragPosition;
                    // Just replace the items with no animation
                    cameraMenuUI.sendMessage(cameraMenuUI, 10002, 0, 0, new Object[]{cameraMenuUI.mDragPosition, cameraMenuUI.mDragPosition}, 0l);
                    cameraMenuUI.m_IsHandleDropEvent = true;
                }

                // Message 10003 is posted at the end of every drag, after any restore message
                // above.
                cameraMenuUI.sendMessage(cameraMenuUI, 10003);

                // Only a DRAGGING menu returns to OPEN; any other menu state is left unchanged.
                if(cameraMenuUI.mMenuState == CameraMenuUI.MenuState.DRAGGING)
                    cameraMenuUI.mMenuState = CameraMenuUI.MenuState.OPEN;

                cameraMenuUI.expendMenuViewPager();
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                // Entering any view other than the pager cancels a pending delayed move.
                if(v.getId() != R.id.camera_menu_viewpager)
                {
                    cameraMenuUI.m_IsAnimationFilter = false;
                    cameraMenuUI.removeMessages(cameraMenuUI, 10002);
                }

                // Over the trash bin, pending toggle messages are cancelled and colour
                // multiplication is switched on for the icon and label; ACTION_DRAG_EXITED
                // switches it off again.
                if(v.getId() == R.id.trash_bin_container)
                {
                    cameraMenuUI.removeMessages(cameraMenuUI, 10004);
                    cameraMenuUI.removeMessages(cameraMenuUI, 10005);

                    ((ColorMultiplyImageView)v.findViewById(R.id.delete_icon)).applyColorMultiplication(true);
                    ((ColorMultiplyTextView)v.findViewById(R.id.select_capture_mode)).applyColorMultiplication(true);
                }
                else if(v.getId() == R.id.camera_menu_button_toggle_left)
                {
                    // Entering the left toggle clears the drop target and posts 10004 after 400
                    // ms, after cancelling any pending 10005, so only one toggle message is
                    // pending; the right toggle mirrors this with 10005 and 10004.
                    cameraMenuUI.mDropPosition = MotionEvent.INVALID_POINTER_ID;
                    cameraMenuUI.removeMessages(cameraMenuUI, 10005);
                    cameraMenuUI.sendMessage(cameraMenuUI, 10004, 400L);
                }
                else if(v.getId() == R.id.camera_menu_button_toggle_right)
                {
                    cameraMenuUI.mDropPosition = MotionEvent.INVALID_POINTER_ID;
                    cameraMenuUI.removeMessages(cameraMenuUI, 10004);
                    cameraMenuUI.sendMessage(cameraMenuUI, 10005, 400L);
                }
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                LOG.V( cameraMenuUI.TAG, "exit position: " + cameraMenuUI.mDropPosition);
                if(v.getId() == R.id.trash_bin_container)
                {
                    ((ColorMultiplyImageView)v.findViewById(R.id.delete_icon)).applyColorMultiplication(false);
                    ((ColorMultiplyTextView)v.findViewById(R.id.select_capture_mode)).applyColorMultiplication(false);
                }
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    private final CameraMenuUI cameraMenuUI;
}
