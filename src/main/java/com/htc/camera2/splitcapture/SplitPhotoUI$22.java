/*
 * Rebuilds the textured GL models that draw each split panel's bitmap, then sets up how the next
 * frames are drawn. run() first releases and clears the owner's old bitmap models and shaders. It
 * then builds one model per panel info, using vertices from the panel's position and texture
 * coordinates from that position and the owner's primary split ratios. If an animation type other
 * than None was given, it copies the eight captured source and destination vertex and
 * texture-coordinate arrays into the owner's animation buffers and sets the state to Preparing.
 * Otherwise it sets the state to DrawOnce, and in both cases it stores the animation type last.
 */
package com.htc.camera2.splitcapture;

import android.graphics.PointF;

import com.htc.camera2.LOG;
import com.htc.camera2.gl.Model;
import com.htc.camera2.gl.Point3D;
import com.htc.camera2.gl.Texture2D;
import com.htc.camera2.gl.TextureFragmentShader;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class SplitPhotoUI$22 implements Runnable {

	SplitPhotoUI$22(SplitPhotoUI paramSplitPhotoUI, List paramList, SplitPhotoUI$AnimationType paramAnimationType, Point3D[] paramArrayOfPoint3D1, Point3D[] paramArrayOfPoint3D2, Point3D[] paramArrayOfPoint3D3, Point3D[] paramArrayOfPoint3D4, PointF[] paramArrayOfPointF1, PointF[] paramArrayOfPointF2, PointF[] paramArrayOfPointF3, PointF[] paramArrayOfPointF4) {
		owner = paramSplitPhotoUI;
		splitPanelInfos = paramList;
		animationType = paramAnimationType;
		primarySrcVertices = paramArrayOfPoint3D1;
		primaryDstVertices = paramArrayOfPoint3D2;
		secondarySrcVertices = paramArrayOfPoint3D3;
		secondaryDstVertices = paramArrayOfPoint3D4;
		primarySrcTextCoords = paramArrayOfPointF1;
		primaryDstTextCoords = paramArrayOfPointF2;
		secondarySrcTextCoords = paramArrayOfPointF3;
		secondaryDstTextCoords = paramArrayOfPointF4;
	}

	public void run() {
		LOG.V(owner.TAG, "onPanelInfosChanged() - Start to update quadrangles");


		// Each old model is released while the list still holds it, since clearing the list
		// afterwards leaves no reference to release through.
		for(Iterator iterator = owner.m_GLBitmapModels.iterator(); iterator.hasNext();){
			Model model = (Model) iterator.next();
			model.release();
		}
		owner.m_GLBitmapShaders.clear();
		owner.m_GLBitmapModels.clear();

		// The raw list is cast to panel infos, so an element of any other type fails here with a
		// ClassCastException.
		for(SplitPhotoUI$SplitPanelInfo panelInfo : (List<SplitPhotoUI$SplitPanelInfo>) splitPanelInfos){
			Point3D[] vertices = owner.getPanelVertices(panelInfo.imagePosition);
			PointF[] texCoords = owner.getPanelTextCoords(panelInfo.imagePosition, owner.m_SplitPrimaryRatioBottom, owner.m_SplitPrimaryRatioTop);
			Model model = new Model(4);
			TextureFragmentShader shader = new TextureFragmentShader(new Texture2D(panelInfo.jpegBitmap), true);
			model.setFragmentShader(shader, true);
			model.setVertices(vertices);
			model.setTextureCoordinates(texCoords);
			LOG.V(owner.TAG, "onPanelInfosChanged() - Model: ", model, ", vertices: ", Arrays.toString(vertices), ", texture coords: ", Arrays.toString(texCoords));

			// Shader and model are appended together, so both owner lists keep the same order and
			// length as splitPanelInfos.
			owner.m_GLBitmapShaders.add(shader);
			owner.m_GLBitmapModels.add(model);
		}

		// update vertices for animation model

		if (!animationType.equals(SplitPhotoUI$AnimationType.None)){
			owner.m_GLAnimationState = SplitPhotoUI$AnimationState.Preparing;

			owner.assignVertices(owner.m_GLAnimationPrimarySrcVertices, primarySrcVertices);
			owner.assignVertices(owner.m_GLAnimationPrimaryDstVertices, primaryDstVertices);
			owner.assignVertices(owner.m_GLAnimationSecondarySrcVertices, secondarySrcVertices);
			owner.assignVertices(owner.m_GLAnimationSecondaryDstVertices, secondaryDstVertices);
			owner.assignTextures(owner.m_GLAnimationPrimarySrcTextCoords, primarySrcTextCoords);
			owner.assignTextures(owner.m_GLAnimationPrimaryDstTextCoords, primaryDstTextCoords);
			owner.assignTextures(owner.m_GLAnimationSecondarySrcTextCoords, secondarySrcTextCoords);
			owner.assignTextures(owner.m_GLAnimationSecondaryDstTextCoords, secondaryDstTextCoords);
		} else {
			owner.m_GLAnimationState = SplitPhotoUI$AnimationState.DrawOnce;
		}

		// The type is written after the state in both branches.
		owner.m_GLAnimationType = animationType;
	}

	final SplitPhotoUI owner;
	final List splitPanelInfos;
	final SplitPhotoUI$AnimationType animationType;
	final Point3D[] primarySrcVertices;
	final Point3D[] primaryDstVertices;
	final Point3D[] secondarySrcVertices;
	final Point3D[] secondaryDstVertices;
	final PointF[] primarySrcTextCoords;
	final PointF[] primaryDstTextCoords;
	final PointF[] secondarySrcTextCoords;
	final PointF[] secondaryDstTextCoords;
}
