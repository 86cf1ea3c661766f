/*
 * A closed set of three attachment sources: gallery, camera and files.
 */
package ru.fenbenex.nativeclient

enum class AttachmentAction { GALLERY, CAMERA, FILES }
