package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView whose image matrix is driven by zoom, pan and optional rotation. Every change goes
 * through updateMatrix, which clamps or centres the mapped image and then refreshes the inverse
 * used for touch mapping.
 */
public class ZoomableImageView extends ImageView 
{
	// These matrices will be used to scale points of the image 
	Matrix matrix = new Matrix(); 
	/**
	 * Only updateMatrix refreshes this. A change to matrix that skips updateMatrix leaves
	 * toImagePoint mapping with the old transform.
	 */
	private Matrix inverseMatrix = new Matrix();  //Note it is inverted because it is user to map points from screen to image
	
	// Listener for drawing overlays on the image
	int touchMode = 0;
	int courseIndex = 0;
	MapOverlay listener = null; 
	
	// Images for zoom buttons
	Bitmap zoomInBitmap = null; 
	private Bitmap zoomOutBitmap = null; 
	
	// Positions of zoom buttons
	float zoomInX = 0;
	float zoomInY = 0;
	float zoomOutX = 0;
	float zoomOutY = 0;
	float centerX = 0;
	float centerY = 0;
	/**
	 * Button positions are computed once, on the first draw, from that canvas size. Later size
	 * changes do not move them.
	 */
	private boolean buttonsPositioned = false;  // True when button positions have been set
	private boolean showZoomGlass = true;
	
	// Helper variables used when converting.
	private int maxDimension = 0;
	boolean touchEnabled = true;
	private boolean rotationEnabled = false;
	
	// Touch handling
	float currentScale = 1.0f;
	PointF touchStart = new PointF();
	PointF touchEnd = new PointF();

	// Variables to initialize the zoom correctly
	private float imageWidth = 0; 
	/**
	 * Starting at -1 guarantees that the first onMeasure computes the fit, since no real width
	 * equals -1.
	 */
	private float lastImageWidth = -1;
	private float imageHeight = 0;
	private float imageHalfDiagonal = 0;  // half diagonal of the image
	private float viewWidth = 0; 
	private float lastViewWidth = -1;
	private float viewHeight = 0;

	// Settings and variables used for calculating fit scale
	float fitScale = 1.0f; 
	private float baseSize = 500;    // Scaled size is empiric 
	float scaledSize = fitScale*baseSize; 
	float minScale = 1.0f; 

	// Rotation related values
	private float rotation = 0.0f;   // Rotation in degrees
	
	// Bounds of the content that is fitted into the view
	private RectF contentBounds = null ;
	
	// Events
	ScaleListener gestureListener; 
	ScaleGestureDetector scaleDetector;
	
	/**
	 * Custom image view, with basic Zoom and Pan capabilities 
	 * @param parent overlay drawn on top of the image
	 * @param context
	 */
	public ZoomableImageView(MapOverlay parent, Context context) 
	{
		super(context);
		super.setClickable(true);
		
		// Store reference to the overlay that draws on top of the image
		listener = parent; 
		
		// Load the zoom buttons
		zoomInBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in_button);
		zoomOutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out_button);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		showZoomGlass = prefs.getBoolean("show_zoom_glass", false);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Create gesture listener
		gestureListener = new ScaleListener(this);
		scaleDetector = new ScaleGestureDetector(context, gestureListener); 
		// setImageMatrix only takes effect while the scale type is MATRIX.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		
		// Register an on touch listener for this view
		this.setOnTouchListener(new MapTouchListener(this));
	}
	
	@Override
	protected void onDraw(Canvas c)
	{
		// Draw image and let course map overlay that information on top
		super.onDraw(c);
		if (listener != null) listener.draw(c);
		
		// Set button position
		if (!buttonsPositioned)
		{
			// Both buttons are placed using the zoom-in width, so they sit 10 px either side of
			// the centre. Example: canvas 480 wide and button 64 wide gives zoom-in at x=250 and
			// zoom-out at x=166.
			int zoomButtonWidth = zoomInBitmap.getWidth();
			int zoomButtonHeight = zoomInBitmap.getHeight();
			
			zoomInX = c.getWidth() / 2 + 10;
			zoomInY = 5;
			
			zoomOutX = c.getWidth() / 2 - zoomButtonWidth - 10;
			zoomOutY = 5;
			
			centerX = c.getWidth() / 2;
			centerY = c.getHeight() / 2;
			buttonsPositioned = true;
		}
		
		if (showZoomGlass)
		{
			c.drawBitmap(zoomInBitmap, zoomInX, zoomInY, null);
			c.drawBitmap(zoomOutBitmap, zoomOutX, zoomOutY, null);
		}
	}
	
	
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		// Update image information
		super.setImageBitmap(bm);
		// A null bitmap throws here, after the superclass has already accepted it.
		imageWidth = bm.getWidth();
		imageHeight = bm.getHeight(); 
		// Example: a 600x800 image has a diagonal of 1000, so the half diagonal is 500.
		imageHalfDiagonal = (float)Math.sqrt(imageWidth * imageWidth + imageHeight * imageHeight) / 2.0f;
	}
	
	public void setBlank(int ImageWidth)
	{

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// First call the underlying implementation
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Get the size of this view
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// If I havent done it already, I need to calculate the correct size for the image
		if (viewWidth != lastViewWidth || imageWidth != lastImageWidth)
		{
			// When rotation is enabled I need to scale to the image half diagonal
			if (imageHalfDiagonal != 0)
			{
				if (rotationEnabled)
				{
					// Note I need to rotate some. I need to fit the diagonal
					if (viewWidth < viewHeight)
					{
						// Example: view 400 wide and half diagonal 500 gives fitScale 0.8.
						fitScale = viewWidth / imageHalfDiagonal;
					}
					else
					{
						fitScale = viewHeight / imageHalfDiagonal;
					}
				}
				else
				{
					// The smaller ratio makes the whole image fit. Example: a 400x800 view with a
					// 600x800 image gives min(1.0, 0.667) = 0.667.
					fitScale = Math.min(viewHeight / imageHeight, viewWidth / imageWidth);
				}

			}
			scaledSize = baseSize * fitScale;   // Empiric factor
			// Content bounds, when set, replace this with a scale fitted to the bounds instead of
			// the image.
			minScale = fitScale; 				// Set min scale
			
			// Implement map bounds if applicable
			float xOffset = 0;
			float yOffset = 0;
			if (contentBounds != null)
			{
				// Calculate size of the content bounds
				float width = contentBounds.right - contentBounds.left;
				float height = contentBounds.bottom - contentBounds.top;
				
				// When rotation is enabled I need to take rotation into account
				if (rotationEnabled)
				{
					// Note I need to rotate some. I need to fit the diagonal
					float diagonal = (float)Math.sqrt(width*width + height*height) / 2.0f;
					if (viewWidth < viewHeight)
					{
						minScale = viewWidth / diagonal;
					}
					else
					{
						minScale = viewHeight / diagonal ;
					}
				}
				else
				{
					minScale = Math.min(viewHeight / height, viewWidth / width); 
				}
				// This offset puts the centre of the scaled content bounds on the view centre.
				xOffset = viewWidth/2 - (contentBounds.left + width/2)*minScale;
				yOffset = viewHeight/2 - (contentBounds.top + height/2)*minScale;
			}
			// Order matters: scale, then translate, then rotate about the view centre.
			// updateMatrix then clamps the result.
			matrix.setScale(minScale, minScale);
			matrix.postTranslate(xOffset, yOffset);   // Translate
			if (rotationEnabled) matrix.postRotate(rotation, viewWidth / 2.0f, viewHeight / 2.0f);
			updateMatrix();  // Update the values of the matrix
			
			// Store these values such that I dont need to compute these values more than once
			lastViewWidth = viewWidth;
			lastImageWidth = imageWidth;
		}
		
	}

	public void setCurrentScale(float newScale)
	{
		currentScale = newScale; 
		
	}

	public void setBaseSize(float newSize)
	{
    	baseSize = newSize; 
    	
	}
	/**
	 * Converts an image point to the screen point
	 * @return
	 */
	public PointF toViewPoint(PointF imagePoint)
	{
		float[] pts = {imagePoint.x, imagePoint.y}; 
		matrix.mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	public void setSelectedIndex(int selectedIndex)
	{
		this.courseIndex = selectedIndex;
	}

	/**
	 * Return the current min scale for this image
	 * @return
	 */
	public float getMinScale()
	{
		return minScale; 
	}

	/**
	 * Converts the point given in screen coordinates to image coordinates
	 * @param viewPoint 
	 * @return
	 */
	public PointF toImagePoint(PointF viewPoint)
	{
		float[] pts = {viewPoint.x, viewPoint.y}; 
		inverseMatrix.mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	/**
	 * Sets if rotation is enabled
	 * @param status
	 */
	public void setRotationEnabled(boolean status)
	{
		rotationEnabled = status; 
	}

	/**
	 * Rotates the image to the provided angle in degrees
	 * @param newRotation
	 */
	public void setMapRotation(float newRotation)
	{
		// Only do this when the map has been initialized. 
		if (rotationEnabled && viewWidth != 0)
		{
			// The matrix already holds the previous angle, so only the difference is applied.
			matrix.postRotate(newRotation - rotation, viewWidth / 2.0f, viewHeight / 2.0f);
			updateMatrix();
			rotation = newRotation; 
		}

	}

	/**
	 * Set if touch is enabled
	 * @param enabled
	 */
	public void setTouchEnabled(boolean enabled)
	{
		touchEnabled = enabled; 
	}


	/**
	 * Sets the bounding rectangle of the content. A margin of 15% of the smaller
	 * side is added on every side.
	 * @param contentBounds
	 */
	public void setContentBounds(RectF contentBounds)
	{
		float contentMargin = 0.15f; // Set content margin in relation to one of the dimensions. Use the smallest of them both
		// Example: bounds 200x100 get a margin of min(30, 15) = 15 on every side.
		float distance = (float)Math.min(contentMargin * (contentBounds.right - contentBounds.left), contentMargin * (contentBounds.bottom - contentBounds.top));
		this.contentBounds = new RectF(contentBounds.left - distance, contentBounds.top - distance, contentBounds.right + distance, contentBounds.bottom + distance);

	}
	/**
	 * Update scale and translate values in the matrix and perform bounds checking to ensure
	 * that the visible bounds are good
	 */
	final void updateMatrix()
	{
		// Implement the bounds check
		setImageMatrix(matrix);

		// Check if the image is within bounds
		float[] points = new float[8];
		// These are the four image corners. Under rotation any of them can be the extreme, so min
		// and max are taken over all four after mapping.
		points[0] = (float)0;
		points[1] = (float)0;
		points[2] = (float)0;
		points[3] = imageHeight;
		points[4] = imageWidth;
		points[5] = (float)0;
		points[6] = imageWidth;
		points[7] = imageHeight;

		matrix.mapPoints(points);
		float xMin = points[6]; 
		float xMax = points[6];
		float yMin = points[7];
		float yMax = points[7];

		// The fourth corner seeded min and max, so only the first three are compared.
		for (int i = 0; i < 3; i++)
		{
			if (points[2*i] < xMin)
				xMin = points[2*i];
			if (points[2*i] > xMax)
				xMax = points[2*i];
			if (points[2*i + 1] < yMin)
				yMin = points[2*i + 1];
			if (points[2*i + 1] > yMax)
				yMax = points[2*i + 1];
		}

		//Calculate width and height of the view
		float widthOfTheView = xMax - xMin;

		// If the width of the view is lower than that of the screen I center otheriwse I check that I on the left of right.
		if (widthOfTheView < viewWidth)
		{
			// A span narrower than the view is centred. A wider one is shifted only when a gap
			// would show at the left or right edge.
			matrix.postTranslate((viewWidth - widthOfTheView)/2 - xMin,0);
		}
		else // Chekc left. Translate all to get right bound to zero
		{
			if (xMin > 0)
			{
				matrix.postTranslate(-xMin, 0);
			}
			else if (xMax < viewWidth)
			{
				matrix.postTranslate(viewWidth - xMax,0);
			}
		}

		// Convert height
		float heightOfTheView = yMax - yMin;

		// If the height of the view is lower than that of the screen I center otherwise I check the top and bottom.
		if (heightOfTheView < viewHeight)
		{
			matrix.postTranslate(0, (viewHeight - heightOfTheView)/2 - yMin);
		}
		else // Check top. Translate all to get the top bound to zero
		{
			if (yMin > 0)
			{
				matrix.postTranslate(0, -yMin);
			}
			else if (yMax < viewHeight)
			{
				matrix.postTranslate(0, viewHeight - yMax);
			}
		}

		setImageMatrix(matrix);
		// This must follow the last translation so that screen-to-image mapping matches what is
		// drawn.
		matrix.invert(inverseMatrix); 

	}

	public void panBy(float localX, float localY)
	{
		// Just translate the matrix with the respective offset and call invalidate
		float dx = viewWidth / 2 - localX;
		float dy = viewHeight / 2 - localY;
		
		// Ignore movements of at most 1 pixel
		if (Math.abs(dx) > 1 || Math.abs(dy) > 1)
		{
			matrix.postTranslate(dx, dy);
			updateMatrix();  // Always call bounds check when translating the matrix
			invalidate();
		}
	}
	
	/**
	 * Used to get the sample size for loaded bitmap. Adjust size of this the size of the view 
	 * @param defaultSampleSize
	 * @return
	 */
	protected int getSampleSize(int defaultSampleSize)
	{
		// If maxDimension is zero this is the first time this is being called
		if (maxDimension == 0)
			maxDimension = Math.max(getWidth(), getHeight());
		
		// Adjust sample size in relation to view dimension
		if (maxDimension <= 320)
			return Math.max(defaultSampleSize / 2, 1);
		else if (maxDimension < 640)
			return Math.max(defaultSampleSize * 2 / 3, 1);
		else if (maxDimension >= 960)
			return defaultSampleSize * 3 / 2;
		else // Simply return defaultSampleSize by default
			return defaultSampleSize;
	}

	int dpToPx(int value)
	{
		return getSampleSize(value);
	}

	/** RaceActivity draws the own position itself; the view keeps no position. */
	public void setPositionHidden(boolean hidden)
	{
	}

	public void setPosition(float x, float y)
	{
	}

}
