/* Stand-in for OpenCV's native libopencv_java4.so: an empty host library, built by the Maven build (gcc) into
 * target/native, so that System.loadLibrary("opencv_java4") succeeds on the build host (x86 or Arm). The
 * org.opencv Java stand-ins in this folder do all their work in Java and call nothing here. */
const char opencv_java4_standin[] = "OpenCV stand-in";
