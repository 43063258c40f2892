package registry

// The container that asks factories for their instances; handed in by the caller.
interface ComponentRegistry
