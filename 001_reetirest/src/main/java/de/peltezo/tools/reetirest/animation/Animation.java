/*
 * Holds an animation as eighteen keyframe tracks (one Text track, fifteen Value tracks, two
 * ColorValue tracks) and maps them to and from XML through JAXB. Within a track, each keyframe's
 * offset is the time since the previous keyframe, so absolute times are running sums. getDuration
 * relies on this, and join uses it to interleave the same track of several animations. joinTrack
 * and withOffset do that merging, copying a keyframe only when its relative offset has to change.
 */
package de.peltezo.tools.reetirest.animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Animation {

	@XmlElement
	public Track<Text> tts = new Track<>();
	@XmlElement
	public Track<Value> neckPan = new Track<>();
	@XmlElement
	public Track<Value> neckTilt = new Track<>();
	@XmlElement
	public Track<Value> neckRoll = new Track<>();
	@XmlElement
	public Track<Value> earLeft = new Track<>();
	@XmlElement
	public Track<Value> earRight = new Track<>();
	@XmlElement
	public Track<Value> eyeLeftPan = new Track<>();
	@XmlElement
	public Track<Value> eyeLeftTilt = new Track<>();
	@XmlElement
	public Track<Value> eyeRightPan = new Track<>();
	@XmlElement
	public Track<Value> eyeRightTilt = new Track<>();
	@XmlElement
	public Track<Value> eyeLidLeft = new Track<>();
	@XmlElement
	public Track<Value> eyeLidRight = new Track<>();
	@XmlElement
	public Track<Value> lipCornerLeft = new Track<>();
	@XmlElement
	public Track<Value> lipCornerRight = new Track<>();
	@XmlElement
	public Track<Value> lipTop = new Track<>();
	@XmlElement
	public Track<Value> lipBottom = new Track<>();
	@XmlElement
	public Track<ColorValue> ledLeft = new Track<>();
	@XmlElement
	public Track<ColorValue> ledRight = new Track<>();

	/**
	 * Returns if the animation is empty (no animation tracks set).
	 *
	 * @return <code>true</code> if empty, <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return tts.keyframes.isEmpty() && neckPan.keyframes.isEmpty() && neckTilt.keyframes.isEmpty()
				&& neckRoll.keyframes.isEmpty() && earLeft.keyframes.isEmpty() && earRight.keyframes.isEmpty() && eyeLeftTilt.keyframes.isEmpty()
				&& eyeLeftPan.keyframes.isEmpty() && eyeRightTilt.keyframes.isEmpty() && eyeRightPan.keyframes.isEmpty()
				&& eyeLidLeft.keyframes.isEmpty() && eyeLidRight.keyframes.isEmpty() && lipCornerLeft.keyframes.isEmpty()
				&& lipCornerRight.keyframes.isEmpty() && lipTop.keyframes.isEmpty() && lipBottom.keyframes.isEmpty()
				&& ledLeft.keyframes.isEmpty() && ledRight.keyframes.isEmpty();
	}

	/**
	 * Clears all animation tracks (deletes all keyframes).
	 */
	public void clear() {
		tts.keyframes.clear();
		neckPan.keyframes.clear();
		neckTilt.keyframes.clear();
		neckRoll.keyframes.clear();
		earLeft.keyframes.clear();
		earRight.keyframes.clear();
		eyeLeftTilt.keyframes.clear();
		eyeLeftPan.keyframes.clear();
		eyeRightTilt.keyframes.clear();
		eyeRightPan.keyframes.clear();
		eyeLidLeft.keyframes.clear();
		eyeLidRight.keyframes.clear();
		lipCornerLeft.keyframes.clear();
		lipCornerRight.keyframes.clear();
		lipTop.keyframes.clear();
		lipBottom.keyframes.clear();
		ledLeft.keyframes.clear();
		ledRight.keyframes.clear();
	}

	/**
	 * Each track's duration is the sum of its offsets, and the animation's duration is the largest
	 * of these, because tracks run side by side. Example: ten offsets of 250 on one track and 100,
	 * 300 on another give max(2500, 400) = 2500. The list always has eighteen entries, so getAsInt
	 * cannot fail, and an empty animation yields 0.
	 */
	public int getDuration() {
		List<Track> tracks = Arrays.asList(tts, neckPan, neckTilt, neckRoll, earLeft, earRight, eyeLeftTilt, eyeLeftPan, eyeRightTilt, eyeRightPan,
				eyeLidLeft, eyeLidRight, lipCornerLeft, lipCornerRight, lipTop, lipBottom, ledLeft, ledRight);
		return tracks.stream().mapToInt(Track::getDuration).max().getAsInt();
	}

	/**
	 * Overlays the animations so they play at the same time, not in sequence, merging each track
	 * of every input in iteration order. The inputs' lists are never modified, but their keyframe
	 * objects can end up shared with the result. An empty collection gives an empty animation.
	 */
	public static Animation join(Collection<Animation> anims) {
		Animation anim = new Animation();
		for (Animation a : anims) {
			joinTrack(a.tts, anim.tts);
			joinTrack(a.neckPan, anim.neckPan);
			joinTrack(a.neckTilt, anim.neckTilt);
			joinTrack(a.neckRoll, anim.neckRoll);
			joinTrack(a.earLeft, anim.earLeft);
			joinTrack(a.earRight, anim.earRight);
			joinTrack(a.eyeLeftPan, anim.eyeLeftPan);
			joinTrack(a.eyeLeftTilt, anim.eyeLeftTilt);
			joinTrack(a.eyeRightTilt, anim.eyeRightTilt);
			joinTrack(a.eyeRightPan, anim.eyeRightPan);
			joinTrack(a.eyeLidLeft, anim.eyeLidLeft);
			joinTrack(a.eyeLidRight, anim.eyeLidRight);
			joinTrack(a.lipCornerLeft, anim.lipCornerLeft);
			joinTrack(a.lipCornerRight, anim.lipCornerRight);
			joinTrack(a.lipTop, anim.lipTop);
			joinTrack(a.lipBottom, anim.lipBottom);
			joinTrack(a.ledLeft, anim.ledLeft);
			joinTrack(a.ledRight, anim.ledRight);
		}
		return anim;
	}

	/**
	 * A still-empty destination takes all source keyframes. The keyframe objects are shared with
	 * the source, not copied. Otherwise both tracks are merged by absolute time (each offset counts
	 * from the previous keyframe), and a keyframe whose offset changes goes in as a copy.
	 */
	private static void joinTrack(Track src, Track dest) {
		if (dest.keyframes.isEmpty()) {
			dest.keyframes.addAll(src.keyframes);
		} else {
			// Snapshot of the destination's keyframes; the destination list itself is only
			// replaced after the merge is complete.
			List<Keyframe> a = new ArrayList<Keyframe>(dest.keyframes);
			List<Keyframe> b = src.keyframes;
			List<Keyframe> merged = new ArrayList<>();
			// timeA and timeB are the absolute times of the last keyframe taken from each list,
			// and last is the absolute time of the last keyframe written to merged.
			int i = 0, j = 0, timeA = 0, timeB = 0, last = 0;
			while (i < a.size() || j < b.size()) {
				// An exhausted list reports Integer.MAX_VALUE, so the other list is always the one
				// chosen.
				int nextA = i < a.size() ? timeA + a.get(i).offset : Integer.MAX_VALUE;
				int nextB = j < b.size() ? timeB + b.get(j).offset : Integer.MAX_VALUE;
				Keyframe kf;
				int time;
				// On a tie the destination's keyframe goes first, and the source keyframe follows
				// with offset 0. Example: dest offsets 100, 100 (times 100, 200) and src offset
				// 150 (time 150) merge to offsets 100, 50, 50.
				if (nextA <= nextB) {
					kf = a.get(i++);
					time = timeA = nextA;
				} else {
					kf = b.get(j++);
					time = timeB = nextB;
				}
				merged.add(withOffset(kf, time - last));
				last = time;
			}
			dest.keyframes.clear();
			dest.keyframes.addAll(merged);
		}
	}

	/**
	 * Any subtype other than Value or Text is cast to ColorValue. A copied ColorValue shares its
	 * Color object with the original.
	 */
	private static Keyframe withOffset(Keyframe kf, int offset) {
		if (kf.offset == offset)
			return kf;
		if (kf instanceof Value)
			return new Value(offset, ((Value) kf).val);
		if (kf instanceof Text)
			return new Text(offset, ((Text) kf).text);
		return new ColorValue(offset, ((ColorValue) kf).val);
	}
}
