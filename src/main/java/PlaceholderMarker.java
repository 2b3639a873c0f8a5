class PlaceholderMarker {

}
