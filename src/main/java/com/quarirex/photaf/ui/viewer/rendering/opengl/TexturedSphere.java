/*
 * Builds one longitude segment of a band around a sphere as triangle strips with texture
 * coordinates, and draws it through the GL10 fixed pipeline. The constructor chooses which of
 * numberOfParts equal segments this instance covers and splits 32 slices and 8 stacks between the
 * parts. generateData fills one direct float buffer per slice once, and draw replays those
 * buffers. The band only spans latitudes from -PI/8 to +PI/8. draw does not enable the vertex or
 * texture coordinate arrays, so the caller must enable them.
 */
package com.quarirex.photaf.ui.viewer.rendering.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexturedSphere 
{
	private float radius;
	private int stacks;
	private int slices;
	private boolean useNormals;
	private boolean useTexCoords;

	/**
	 * One buffer per slice; each holds a strip of 2 * (stacks + 1) vertices.
	 */
	private FloatBuffer slicesBuffers[];
	private FloatBuffer normalsBuffers[];
	private FloatBuffer texCoordsBuffers[];

	/**
	 * Which segment of the full circle this instance covers, counting from zero, out of
	 * m_NumberOfParts.
	 */
	int m_PartNumber;
	int m_NumberOfParts;

    public TexturedSphere(int partNumber, int numberOfParts) {
    	m_PartNumber = partNumber;
    	m_NumberOfParts = numberOfParts;
    	// Integer division splits the mesh between parts: with 4 parts, each gets 8 slices and 2
    	// stacks.
    	init(1.0f, 32 / numberOfParts, 8 / numberOfParts, false, true);
    }
    
    private void init(float radius, 
    				  int slices, int stacks, 
    				  boolean useNormals, boolean useTexCoords) 
    {
    	this.radius = radius;
    	this.stacks = stacks;
    	this.slices = slices;
    	this.useNormals = useNormals;
    	this.useTexCoords = useTexCoords;
        
    	generateData();
    }
    
    private static void setXYZ(float[] array, int index,
    		float x, float y, float z) {
    	array[index + 0] = x;
    	array[index + 1] = y;
    	array[index + 2] = z;
    }

    private static void setXY(float[] array, int index,
    		float x, float y) {
    	array[index + 0] = x;
    	array[index + 1] = y;
    }
    
    private void generateData() {
    	float[] texCoords1, normals1, vertexes1;

    	slicesBuffers = new FloatBuffer[slices];
    	if (useNormals) {
    		normalsBuffers = new FloatBuffer[slices];
    	}
    	if (useTexCoords) {
    		texCoordsBuffers = new FloatBuffer[slices];    		
    	}

    	for (int i = 0; i < slices; i++) {
    		// Two vertices per stack boundary, three floats each: 2 stacks give 18 floats.
    		vertexes1 = new float[3 * 2 * (stacks + 1)];
    		normals1 = new float[3 * 2 * (stacks + 1)];
    		if (useTexCoords) {
    			texCoords1 = new float[2 * 2 * (stacks + 1)];
    		} else {
    			texCoords1 = null;
    		}

    		// Each part covers 1/m_NumberOfParts of the full circle
    		double phi1 = (i * (2.0 * Math.PI / m_NumberOfParts)) / slices + (2.0 * Math.PI * m_PartNumber / m_NumberOfParts);
    		// With 4 parts and 8 slices, slice 0 of part 1 runs from phi PI/2 to PI/2 + PI/16.
    		double phi2 = ((i + 1) * (2.0 * Math.PI / m_NumberOfParts)) / slices + (2.0 * Math.PI * m_PartNumber / m_NumberOfParts);

    		float sinp1 = (float) Math.sin(phi1);
    		float cosp1 = (float) Math.cos(phi1);

    		float sinp2 = (float) Math.sin(phi2);
    		float cosp2 = (float) Math.cos(phi2);

    		for (int j = 0; j <= stacks; ++j) {
    			// Latitude spans from -PI/8 to +PI/8
    			double theta = j * (Math.PI / stacks) / 4.0 - Math.PI / 8.0;
    			// With 2 stacks, j = 0, 1, 2 give theta -PI/8, 0 and +PI/8; y follows sin(theta),
    			// so latitude runs along the y axis.
    			float sint = (float) Math.sin(theta);
    			float cost = (float) Math.cos(theta);

    			// The phi2 vertex comes before the phi1 vertex at each stack, so the pairs form a
    			// triangle strip; swapping them would reverse the winding of every triangle.
    			setXYZ(vertexes1, 6 * j, 
    					radius * cost * cosp2,
    					radius * sint,
    					radius * cost * sinp2);
    			setXYZ(vertexes1, 6 * j + 3,
    					radius * cost * cosp1,
    					radius * sint,
    					radius * cost * sinp1);
    			
    			if (useNormals) {
    				setXYZ(normals1, 6 * j,
    						cost * cosp2,sint,
    						cost * sinp2);
    				setXYZ(normals1, 6 * j + 3,
    						cost * cosp1,sint,
    						cost * sinp1);
    			}

    			if (useTexCoords) {
    				// u runs from i / slices to (i + 1) / slices, so each part spreads the full
    				// 0..1 u range over its own segment; v is inverted, so j = 0 (the lowest
    				// latitude) gets v = 1.
    				setXY(texCoords1, 4 * j,
    						(i + 1) / (float)slices,
    						(stacks - j) / (float)stacks);
    				setXY(texCoords1, 4 * j + 2,
    						i / (float)slices,
    						(stacks - j) / (float)stacks);
    			}

    		} // for j

    		slicesBuffers[i] = allocateDirectFloatBuffer(vertexes1);
    		if (useNormals) {
    			normalsBuffers[i] = allocateDirectFloatBuffer(normals1);
    		} // fi
    		if (useTexCoords) {
    			texCoordsBuffers[i] = allocateDirectFloatBuffer(texCoords1);
    		} // fi
    	} // for i
    } // generateData()
    
    /**
     * GL pointer calls read from native memory, which needs a direct buffer in the platform's byte
     * order, 4 bytes per float; rewinding to 0 makes GL read from the first float.
     */
    private static FloatBuffer allocateDirectFloatBuffer(final float[] arr) {
    	ByteBuffer vbb = ByteBuffer.allocateDirect(arr.length * 4); 
    	vbb.order(ByteOrder.nativeOrder()); 
    	FloatBuffer fb = vbb.asFloatBuffer();
    	fb.put(arr);
    	fb.position(0);
    	
    	return fb;
    } // allocateDirectFloatBuffer()
    
    public void draw(GL10 gl)
    {
        if (useNormals) {
        	gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        } // fi
        
    	for (int i = 0; i < slices; i++) {
    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, slicesBuffers[i]);  
    		if (useNormals) {
    			gl.glNormalPointer(GL10.GL_FLOAT, 0, normalsBuffers[i]);
    		} // fi
    		if (useTexCoords) {
    			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordsBuffers[i]);
    		} 
    		// Each slice is its own strip, and the vertex count matches the buffer length set in
    		// generateData.
    		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 2* (stacks + 1));
    	} // for

        // Disabling the normal array again keeps later draws from reading these normals.
        if (useNormals) {
        	gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        } // fi
    } // draw()
}
