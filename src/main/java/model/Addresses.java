package model;

import java.util.ArrayList;

/**
 * The addresses of a peer.
 */
public class Addresses extends ArrayList<Response> {
}
