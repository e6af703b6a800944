//  Class: Segment.
//  Purpose: one piece of a track, as Track reads it from the track data.
public final class Segment
{
    // Distance from the lap's start to this segment's end; the last segment's end is the lap's
    // length.
    public int end;
    // Length of this segment, above 0.
    public int length;
    // Curve: the heading change over the segment, in GameStorage.sin/cos degrees.
    public int curve;
    // Slope angle in degrees: 0 is flat, above 0 climbs (GameStorage.sin(slope) > 0) and below 0
    // descends. A drop of more than 5 after a segment that is not descending launches the car.
    public int slope;
    // Road width.
    public int width;
}
