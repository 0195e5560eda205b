package app.gates;

/** The ad a ResultProvider creates: an ad of the ad core. */
public interface Ad extends api.Ad {
}
