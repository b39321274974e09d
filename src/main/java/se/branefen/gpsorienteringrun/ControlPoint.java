/*
 * Holds one control point of a course: its position, name, code and number, plus a score, kind,
 * distance and an optional RunStatus. The punch flags are read through the attached status and
 * count as false while none is set. Fields are package-visible, so other classes in the package
 * can read or write them without the setters.
 */
package se.branefen.gpsorienteringrun;

public class ControlPoint {
	double latitude;
	double longitude;
	int score=-100000;
	String name="";
	String description="";
	String code="";
	int number=0;
	int kind=0;
	double distance=1000.0;
	RunStatus status=null;
	
	public ControlPoint(String name, String code, double latitude, double longitude)
	{
		this.latitude=latitude;
		this.longitude=longitude;
		this.name=name;
		this.code=code;
	}
	public double getLatitude()
	{
		return latitude;
	}
	public double getLongitude()
	{
		return longitude;
	}

	public String getName()
	{
		return name;
	}
	public boolean isForcedPunch()
	{
        if (status!=null)
       	    return status.forced;
        else
        	return false;		
	}
	public boolean isManualPunch()
	{
        if (status!=null)
       	    return status.manual;
        else
        	return false;		
	}
	public String getCode()
	{
		return code;
	}
	public int getNumber()
	{
		return number;
	}
	public boolean isPrimary()
	{	
		return kind==1;
	}
	
	public void setDescription(String description)
	{
		this.description=description;
	}
	public void setKind(int kind)
	{
		this.kind = kind;
		// Kind 1 also puts distance back to its 1000.0 start value; any other kind leaves distance
		// as it was.
		if (kind==1)
			distance=1000.0;
	}
	public void setNumber(int number)
	{
		this.number = number;
	}
	public void setScore(int score)
	{
		this.score = score;
	}
	public void setDistance(double distance)
	{
		this.distance=distance;
	}
	public void setStatus(RunStatus status)
	{
		this.status=status;
	}
}
