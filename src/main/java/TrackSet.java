/**
 * Spline path of the loaded track. RaceRenderer.loadTrack fills points (control points in 8.8
 * fixed point, padded at both ends, with a corner flag after the coordinates), segmentLengths and
 * trackLength. getPoint then samples the curve at evenly spaced lengths along it, and
 * buildMinimap turns it into the minimap polyline. Sampled points are in whole units.
 */
public final class TrackSet {
    GameCanvas game;

    /** Segment whose curve is cached below; -1 marks the cache as invalid. */
    int chunk;

    /** 2, or 3 when the track has heights. */
    int dimensions;

    int[][] points;
    int[] segmentLengths;

    /** Sum of segmentLengths plus one. */
    int trackLength;

    // Number of samples getPoint spreads over the track, as set by reset.
    private int sampleCount;

    // The cached segment: length along the track where it starts, its step count, tangents,
    // start and end, as in loadTrack's segment formula.
    private int chunkStart;
    private int chunkSteps;
    private int[] chunkTangent1;
    private int[] chunkTangent2;
    private int[] chunkPoint;
    private int[] chunkEnd;

    public TrackSet(GameCanvas game) {
        this.game = game;
        this.chunk = -1;
        this.sampleCount = 1;
    }

    public final void release() {
        this.points = null;
        this.segmentLengths = null;
        this.trackLength = 0;
        this.chunk = -1;
        this.chunkTangent1 = null;
        this.chunkTangent2 = null;
        this.chunkPoint = null;
        this.chunkEnd = null;
    }

    /**
     * A quarter of the difference b - a per step. With this share the segments of evenly spaced
     * points on an arc join without a kink. With no steps the tangent is 0, since such a segment
     * is never stepped through.
     */
    public final int[] computeTangent(int[] a, int[] b, int steps) {
        int[] tangent = new int[this.dimensions];
        if (steps > 0) {
            for (int d = 0; d < this.dimensions; d++) {
                tangent[d] = (b[d] - a[d]) / (steps << 2);
            }
        }
        return tangent;
    }

    /**
     * The segment at step s is ((t1 * s + start) * (steps - s) + (t2 * s + end) * s) / steps, so
     * end = next - t2 * steps makes the last step land exactly on next.
     */
    public final int[] computeEnd(int[] next, int[] tangent, int steps) {
        int[] end = new int[this.dimensions];
        for (int d = 0; d < this.dimensions; d++) {
            end[d] = next[d] - tangent[d] * steps;
        }
        return end;
    }

    /** Sets the number of samples getPoint spreads evenly over the track. */
    public final void reset(int n) {
        this.sampleCount = n;
        this.chunk = -1;
    }

    /**
     * Sample i of the n set by reset, at i * trackLength / n along the track. Without a loaded
     * track every sample is the origin.
     */
    public final int[] getPoint(int i) {
        if (this.sampleCount <= 0) {
            return sample(0);
        }
        return sample((int) ((long) i * this.trackLength / this.sampleCount));
    }

    /**
     * Returns count points evenly spaced along the track, scaled to fit a size x size box and
     * centred in it, as triples of x, y and the track length to the next point. The list is closed:
     * the last length leads back to the first point. Lengths are at least 1. Without a loaded track
     * it is a flat line across the middle of the box.
     */
    public final int[] buildMinimap(int size, int count) {
        if (count < 2) {
            count = 2;
        }
        int extent = size - 1;
        if (extent < 1) {
            extent = 1;
        }
        int[] map = new int[count * 3];
        if (this.points == null || this.segmentLengths == null || this.segmentLengths.length == 0) {
            for (int k = 0; k < count; k++) {
                map[k * 3] = extent * k / (count - 1);
                map[k * 3 + 1] = extent >> 1;
                map[k * 3 + 2] = 1;
            }
            return map;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int k = 0; k < count; k++) {
            int[] point = sample((int) ((long) k * this.trackLength / count));
            map[k * 3] = point[0];
            map[k * 3 + 1] = point[1];
            if (point[0] < minX) {
                minX = point[0];
            }
            if (point[0] > maxX) {
                maxX = point[0];
            }
            if (point[1] < minY) {
                minY = point[1];
            }
            if (point[1] > maxY) {
                maxY = point[1];
            }
        }
        int span = maxX - minX > maxY - minY ? maxX - minX : maxY - minY;
        if (span < 1) {
            span = 1;
        }
        // The shorter side is centred in the box.
        int offsetX = extent - (maxX - minX) * extent / span >> 1;
        int offsetY = extent - (maxY - minY) * extent / span >> 1;
        for (int k = 0; k < count; k++) {
            map[k * 3] = (map[k * 3] - minX) * extent / span + offsetX;
            map[k * 3 + 1] = (map[k * 3 + 1] - minY) * extent / span + offsetY;
            // The track length between two samples, kept in track units for a finer car position.
            int length = (int) ((long) (k + 1) * this.trackLength / count - (long) k * this.trackLength / count);
            map[k * 3 + 2] = length < 1 ? 1 : length;
        }
        return map;
    }

    /**
     * The point at the given length along the track. Segments are walked forward from the cached
     * one, or from the first when the length lies before it. Inside the segment the curve is
     * stepped as in loadTrack until the summed step lengths reach the rest.
     */
    private int[] sample(int position) {
        if (this.points == null || this.segmentLengths == null || this.segmentLengths.length == 0) {
            return new int[this.dimensions < 2 ? 2 : this.dimensions];
        }
        int segment = 0;
        int start = 0;
        if (this.chunk >= 0 && this.chunk < this.segmentLengths.length && position >= this.chunkStart) {
            segment = this.chunk;
            start = this.chunkStart;
        }
        while (segment < this.segmentLengths.length - 1 && position >= start + this.segmentLengths[segment]) {
            start += this.segmentLengths[segment];
            segment++;
        }
        if (segment != this.chunk) {
            loadChunk(segment);
            this.chunkStart = start;
        }
        int rest = position - start;
        int[] previousStep = step(0);
        int s = 0;
        int walked = 0;
        while (walked < rest && s < this.chunkSteps) {
            int[] currentStep = step(++s);
            for (int d = 0; d < this.dimensions; d++) {
                walked += Math.abs(currentStep[d] - previousStep[d]);
            }
            previousStep = currentStep;
        }
        return previousStep;
    }

    // Caches the curve of a segment, which runs from control point segment + 1 to the next.
    private void loadChunk(int segment) {
        int p = segment + 1;
        int[] currentPoint = this.points[p];
        boolean corner = currentPoint[this.dimensions] != 0;
        int[] previousPoint = this.points[corner ? p - 1 : p];
        int[] nextPoint = this.points[p + 1];
        int[] afterPoint = this.points[corner ? p + 2 : p + 1];
        int distance = 1;
        for (int d = 0; d < this.dimensions; d++) {
            distance += Math.abs(nextPoint[d] - currentPoint[d]);
        }
        this.chunkSteps = distance >> 8;
        this.chunkTangent1 = computeTangent(previousPoint, nextPoint, this.chunkSteps);
        this.chunkTangent2 = computeTangent(currentPoint, afterPoint, this.chunkSteps);
        this.chunkPoint = currentPoint;
        this.chunkEnd = computeEnd(nextPoint, this.chunkTangent2, this.chunkSteps);
        this.chunk = segment;
    }

    // Step s of the cached segment, in whole units.
    private int[] step(int s) {
        int[] point = new int[this.dimensions];
        for (int d = 0; d < this.dimensions; d++) {
            if (this.chunkSteps == 0) {
                point[d] = this.chunkPoint[d] >> 8;
            } else {
                point[d] = ((this.chunkTangent1[d] * s + this.chunkPoint[d]) * (this.chunkSteps - s)
                        + (this.chunkTangent2[d] * s + this.chunkEnd[d]) * s) / this.chunkSteps >> 8;
            }
        }
        return point;
    }
}
