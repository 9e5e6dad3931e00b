package model;

/**
 * What a PeerInfoStore keeps of a peer; nothing reads its members.
 */
public class PeerEntry {
}
