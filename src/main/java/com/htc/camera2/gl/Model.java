package com.htc.camera2.gl;

import android.graphics.PointF;

import java.nio.FloatBuffer;

/**
 * Model with fixed number of vertices, drawn as triangle strip.
 */
public class Model extends ModelBase
{
	// Private fields
	private final FloatBuffer m_TexCoordBuffer;
	private final int m_VertexCount;
	private final FloatBuffer m_VertexBuffer;


	/**
	 * Initialize new model, all vertices and texture coordinates are at origin.
	 * @param vertexCount Number of vertices.
	 */
	public Model(int vertexCount)
	{
		if(vertexCount <= 0)
			throw new IllegalArgumentException("Invalid vertex count : " + vertexCount);
		m_VertexCount = vertexCount;
		m_VertexBuffer = createFloatBuffer(vertexCount * 3);
		m_TexCoordBuffer = createFloatBuffer(vertexCount * 2);
	}


	@Override
	public FloatBuffer getTexCoordBuffer(DrawingContext context)
	{
		m_TexCoordBuffer.position(0);
		return m_TexCoordBuffer;
	}


	@Override
	public FloatBuffer getVertexBuffer(DrawingContext context)
	{
		m_VertexBuffer.position(0);
		return m_VertexBuffer;
	}


	@Override
	protected int getVertexCount()
	{
		return m_VertexCount;
	}


	/**
	 * Copy vertices into given array.
	 * @param result Array to receive vertices, elements must not be null.
	 */
	public void getVertices(Point3D[] result)
	{
		int count = Math.min(result.length, m_VertexCount);
		for(int i = 0, j = 0 ; i < count ; ++i, j += 3)
			result[i].set(m_VertexBuffer.get(j), m_VertexBuffer.get(j + 1), m_VertexBuffer.get(j + 2));
	}


	/**
	 * Set texture coordinates (origin at top-left of image) of vertices.
	 * @param texCoords Texture coordinates, extra elements are ignored and null elements are skipped.
	 * @return This model.
	 */
	public Model setTextureCoordinates(PointF[] texCoords)
	{
		if(texCoords == null)
			return this;
		int count = Math.min(texCoords.length, m_VertexCount);
		for(int i = 0, j = 0 ; i < count ; ++i, j += 2)
		{
			PointF texCoord = texCoords[i];
			if(texCoord == null)
				continue;
			m_TexCoordBuffer.put(j, texCoord.x);
			m_TexCoordBuffer.put(j + 1, texCoord.y);
		}
		return this;
	}


	/**
	 * Set vertices.
	 * @param vertices Vertices, extra elements are ignored and null elements are skipped.
	 * @return This model.
	 */
	public Model setVertices(Point3D[] vertices)
	{
		if(vertices == null)
			return this;
		int count = Math.min(vertices.length, m_VertexCount);
		for(int i = 0, j = 0 ; i < count ; ++i, j += 3)
		{
			Point3D vertex = vertices[i];
			if(vertex == null)
				continue;
			m_VertexBuffer.put(j, vertex.x);
			m_VertexBuffer.put(j + 1, vertex.y);
			m_VertexBuffer.put(j + 2, vertex.z);
		}
		return this;
	}
}
